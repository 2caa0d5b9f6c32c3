/*
 * Reads the device's Wi-Fi MAC address. It tries the wlan0 network interface first, formatted as
 * colon-separated upper-case hex pairs, then WifiManager's connection info, and returns an empty
 * string if neither gives one.
 */
package util

import android.content.Context
import android.net.wifi.WifiManager
import java.net.NetworkInterface

object MacAddressHelper {
    /** The Wi-Fi interface's hardware address, else the one Wi-Fi reports. */
    fun getMacAddress(context: Context): String {
        runCatching { NetworkInterface.getByName("wlan0")?.hardwareAddress }.getOrNull()?.let { bytes ->
            return bytes.joinToString(":") { String.format("%02X", it) }
        }
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        return wifiManager.connectionInfo?.macAddress ?: ""
    }
}
