/*
 * Callbacks for one speed test run: progress percentages, a final result, or an error with its
 * message; results may be null.
 */
package listener

import fr.bmartel.speedtest.model.SpeedTestError
import speed.SpeedTestResult

interface SpeedTestListener {
    fun onCompletion(result: SpeedTestResult?)

    fun onProgress(percent: Float, result: SpeedTestResult?)

    fun onError(speedTestError: SpeedTestError?, errorMessage: String?)
}
