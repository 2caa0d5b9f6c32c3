/*
 * Exposes only the transfer rate, in bits per second, from a JSpeedTest report.
 */
package speed

import fr.bmartel.speedtest.SpeedTestReport
import java.math.BigDecimal

class SpeedTestResult(private val report: SpeedTestReport) {
    /** The transfer rate in bit/s. */
    fun transferRate(): BigDecimal = report.transferRateBit
}
