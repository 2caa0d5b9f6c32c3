/*
 * Wraps one SpeedTestSocket and forwards its progress, completion and error callbacks to a single
 * replaceable listener, wrapping each report in a SpeedTestResult. Set the listener and timeout
 * before calling startDownload. release clears the listener, stops the running task and closes the
 * socket, after which no callback reaches the old listener.
 */
package speed

import fr.bmartel.speedtest.SpeedTestReport
import fr.bmartel.speedtest.SpeedTestSocket
import fr.bmartel.speedtest.inter.ISpeedTestListener
import fr.bmartel.speedtest.model.SpeedTestError
import listener.SpeedTestListener

/** A download speed test over JSpeedTest; the listener hears from JSpeedTest's own thread. */
class SpeedTestManager {
    private val socket = SpeedTestSocket()
    private var listener: SpeedTestListener? = null

    init {
        socket.addSpeedTestListener(object : ISpeedTestListener {
            override fun onCompletion(report: SpeedTestReport) {
                // When the listener is null the event is dropped silently; this is how events
                // arriving after release are ignored.
                listener?.onCompletion(SpeedTestResult(report))
            }

            override fun onProgress(percent: Float, report: SpeedTestReport) {
                listener?.onProgress(percent, SpeedTestResult(report))
            }

            override fun onError(speedTestError: SpeedTestError, errorMessage: String) {
                listener?.onError(speedTestError, errorMessage)
            }
        })
    }

    fun setTimeout(timeoutMillis: Int) {
        socket.socketTimeout = timeoutMillis
    }

    fun setListener(listener: SpeedTestListener) {
        this.listener = listener
    }

    fun startDownload(url: String, reportInterval: Int) {
        socket.startDownload(url, reportInterval)
    }

    fun release() {
        listener = null
        socket.clearListeners()
        socket.forceStopTask()
        socket.closeSocket()
    }
}
