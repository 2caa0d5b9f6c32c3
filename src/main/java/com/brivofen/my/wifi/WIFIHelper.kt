/*
 * Wraps the platform Wi-Fi and connectivity services for the app. It caches one WifiManager and
 * one ConnectivityManager, looked up through App.instance, so App.instance must be set before any
 * call; init fills both caches at startup. connectToNetwork clears saved entries for a scanned
 * network, then builds a new WifiConfiguration whose security settings come from the scan's
 * capability string through getCipherType, and adds and enables it. The SSID readers strip
 * surrounding quotes and turn placeholder names into "unknown ssid" or short code strings. The
 * remaining helpers grade signal strength and expose scans and the IP address.
 */
package com.brivofen.my.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.os.Build
import android.text.TextUtils
import android.text.format.Formatter

import androidx.annotation.Keep

import com.brivofen.my.wifi.ui.wifi.WIFIBean

import app.util.AppUtils

import kotlin.math.abs

object WIFIHelper {

    /**
     * Builds a configuration for a plain SSID, wrapping the SSID and password in double quotes.
     * Any saved network with the same quoted SSID is removed first, and findConfiguredNetwork
     * dereferences the WifiManager with !!, so the service must be available. The cipher type
     * decides which auth, key management and cipher bits are set. WIF_INVALID falls to the empty
     * branch and leaves every set cleared.
     */
    private fun buildConfiguration(SSID: String, password: String, type: WifiCipherType): WifiConfiguration {
        val wifiManager = getWifiManager()
        val wifiConfig = WifiConfiguration()
        // The bit sets are cleared so that only the flags chosen by the cipher branch below end up
        // enabled.
        wifiConfig.allowedAuthAlgorithms.clear()
        wifiConfig.allowedGroupCiphers.clear()
        wifiConfig.allowedKeyManagement.clear()
        wifiConfig.allowedPairwiseCiphers.clear()
        wifiConfig.allowedProtocols.clear()
        wifiConfig.SSID = "\"" + SSID + "\""
        val tempConfig = findConfiguredNetwork(SSID)
        if (tempConfig != null && wifiManager != null) {
            wifiManager.removeNetwork(tempConfig.networkId)
        }
        when (type) {
            // WEP puts the password in key slot 0, transmits with index 0, and uses shared-key
            // auth with no key management.
            WifiCipherType.WIFI_WEP -> {
                wifiConfig.hiddenSSID = true
                wifiConfig.wepKeys[0] = "\"" + password + "\""
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104)
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.wepTxKeyIndex = 0
            }
            // WPA personal uses the password as a pre-shared key and allows both TKIP and CCMP for
            // group and pairwise ciphers.
            WifiCipherType.WIFI_WPA -> {
                wifiConfig.preSharedKey = "\"" + password + "\""
                wifiConfig.hiddenSSID = true
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP)
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP)
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP)
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP)
                wifiConfig.status = WifiConfiguration.Status.ENABLED
            }
            // An open network sets key management NONE with an empty key in slot 0; the password
            // argument is not used in this branch.
            WifiCipherType.WIFI_PASS -> {
                wifiConfig.wepKeys[0] = ""
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                wifiConfig.wepTxKeyIndex = 0
            }
            else -> {}
        }
        return wifiConfig
    }

    /**
     * Matches only the quoted form of the SSID, returning the first such saved entry or null when
     * none exists.
     */
    private fun findConfiguredNetwork(SSID: String): WifiConfiguration? {
        val wifiManager = getWifiManager()
        val list = wifiManager!!.configuredNetworks
        for (config in list) {
            if (config.SSID == "\"" + SSID + "\"") {
                return config
            }
        }
        return null
    }

    @Keep
    @Suppress("EnumEntryName")
    enum class WifiCipherType {
        WIFI_WEP,
        WIFI_WPA,
        WIFI_PASS,
        WIF_INVALID
    }

    /**
     * Returns the network id that was enabled, or -1 when no WifiManager is available. The current
     * connection is disabled before the saved list is read.
     */
    fun connectToNetwork(wiFiBean: WIFIBean,password: String): Int {
        val wifiManager = getWifiManager() ?: return -1
        val info = wifiManager.connectionInfo
        wifiManager.disableNetwork(info.networkId)
        val configuredNetworks = wifiManager.configuredNetworks
        var wifiConfiguration: WifiConfiguration? = null
        // Only saved networks matching the SSID are removed. One is reused only when its removal
        // failed; otherwise a fresh one is built.
        for (existingConfig in configuredNetworks) {
            val networkId = existingConfig.networkId
            val tempName = existingConfig.SSID
            // Saved SSIDs carry quotes, so these are stripped before comparing with the plain
            // scanned name. If several removals fail, the last failing entry is the one kept.
            if (tempName.replace("\"", "") == wiFiBean.wifiName) {
                val connectStatus = wifiManager.removeNetwork(networkId)
                if (!connectStatus) {
                    wifiConfiguration = existingConfig
                }
            }
        }
        if (wifiConfiguration == null) {
            // The cipher type comes from the scan's encryption string. addNetwork yields -1 when
            // the platform rejects the configuration, and that id is still passed to enableNetwork
            // and returned.
            val netId = wifiManager.addNetwork(
                buildConfiguration(
                    wiFiBean.wifiName,
                    password,
                    getCipherType(wiFiBean.encryption)
                )
            )
            wifiManager.enableNetwork(netId, true)
            return netId
        } else {
            wifiManager.enableNetwork(wifiConfiguration.networkId, true)
            return wifiConfiguration.networkId
        }
    }

    private var connectivityManager: ConnectivityManager? = null

    /**
     * Looked up once from App.instance and cached, so later calls return the same object.
     */
    fun getConnectivityManager(): ConnectivityManager? {
        if (connectivityManager == null) {
            connectivityManager =
                App.instance
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }
        return connectivityManager
    }

    /**
     * Returns a code instead of a name when none can be read: "-1" if location services are off,
     * "-2" if Wi-Fi is not connected, "-3" if the WifiManager or the connection info is missing.
     * Otherwise quotes are removed, so "\"Home\"" becomes "Home", and placeholder names become
     * "unknown ssid".
     */
    fun getCurrentSsid(): String? {
        if (!AppUtils.isLocationEnabled()) {
            //定位服务未开启
            return "-1"
        }
        if (!isWifiConnected()) {
            //未连接wifi
            return "-2"
        }
        val wifiManager = getWifiManager() ?: return "-3"
        val info = wifiManager.connectionInfo ?: return "-3"
        var ssid = info.ssid?.replace("\"", "")
        if (isUnknownSsid(ssid)) {
            ssid = "unknown ssid"
        }
        return ssid
    }

    /**
     * Grades by absolute RSSI from 1, the strongest, to 4, the weakest. For example, -60 dBm gives
     * 60, which fails the < 50 test and passes < 75, so the level is 2; -90 and below give 4.
     */
    fun getSignalLevel(rssi: Int): Int {
        //信号强度等级划分
        return when {
            abs(rssi) < 50 -> { //非常强
                1
            }
            abs(rssi) < 75 -> { //强、比较强
                2
            }
            abs(rssi) < 90 -> { //较弱
                3
            }
            else -> { //弱
                4
            }
        }
    }

    /**
     * Order matters here: a string containing WEP is classed as WEP before WPA is tested.
     * "[WPA2-PSK-CCMP][ESS]" gives WIFI_WPA, and a string with neither token, such as "[ESS]", is
     * treated as open.
     */
    fun getCipherType(capabilities: String): WifiCipherType {
        return when {
            TextUtils.isEmpty(capabilities) -> {
                WifiCipherType.WIF_INVALID
            }
            capabilities.contains("WEP") -> {
                WifiCipherType.WIFI_WEP
            }
            capabilities.contains("WPA") || capabilities.contains("WPA2") -> {
                WifiCipherType.WIFI_WPA
            }
            else -> {
                WifiCipherType.WIFI_PASS
            }
        }
    }

    /**
     * Returns an empty string when there is no connection info; otherwise
     * Formatter.formatIpAddress turns the int address into dotted form. The WifiManager is
     * dereferenced with !!, so it must exist.
     */
    fun getIpAddress(): String {
        val wifiManager = getWifiManager()!!
        return if (wifiManager.connectionInfo == null && wifiManager.connectionInfo?.ipAddress == null) {
            ""
        } else {
            val wifiInfo = wifiManager.connectionInfo
            val ipAddress = wifiInfo!!.ipAddress
            Formatter.formatIpAddress(ipAddress)
        }
    }

    private var wifiManager: WifiManager? = null

    /**
     * The service is cached after the first lookup, so App.instance must already be set.
     */
    fun getWifiManager(): WifiManager? {
        if (wifiManager == null) {
            wifiManager =
                App.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        }
        return wifiManager
    }

    var ready = false

    /**
     * Unlike getCurrentSsid, this never returns a code: every failure gives "unknown ssid". When
     * the connection info holds a placeholder name, the NetworkInfo extra info is tried instead,
     * with one leading and one trailing quote removed, so "\"Cafe\"" becomes "Cafe". That value is
     * returned without a second placeholder check.
     */
    fun getConnectedSsid(): String {
        if (!AppUtils.isLocationEnabled()) {
            //定位服务未开启
            return "unknown ssid"
        }
        val wifiManager = getWifiManager() ?: return "unknown ssid"
        val info = wifiManager.connectionInfo ?: return "unknown ssid"
        var ssid = info.ssid?.replace("\"", "")
        if (isUnknownSsid(ssid)) {
            val connectivityManager = getConnectivityManager() ?: return "unknown ssid"
            val networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) ?: return "unknown ssid"
            val extraInfo = networkInfo.extraInfo
            if (!TextUtils.isEmpty(extraInfo)) {
                ssid = if (extraInfo.startsWith("\"")) {
                    extraInfo.substring(1)
                } else {
                    extraInfo
                }
                ssid = if (ssid!!.endsWith("\"")) {
                    ssid.substring(0, ssid.length - 1)
                } else {
                    ssid
                }
                return ssid
            }
        }
        // Reached when the first name was usable or the extra info was empty. Any placeholder left
        // at this point is replaced, so the !! below never sees null.
        if (isUnknownSsid(ssid)) {
            ssid = "unknown ssid"
        }
        return ssid!!
    }

    /**
     * Fills both service caches eagerly from the application context. App calls this in the main
     * process after setting App.instance, and the lazy getters skip their lookup once the caches
     * are set.
     */
    fun init() {
        if (wifiManager == null) {
            wifiManager =
                App.instance.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        }
        if (connectivityManager == null) {
            connectivityManager =
                App.instance.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        }
    }

    /**
     * Treats null, the empty string, the platform placeholder "<unknown ssid>" and "0x" as having
     * no usable name.
     */
    fun isUnknownSsid(name: String?) = name == null || name == "<unknown ssid>" || name == "0x" || name.isEmpty()

    fun isConnected(): Boolean {
        // From API 29 this checks that the connection info has completed its association. Earlier
        // versions ask NetworkInfo for TYPE_WIFI.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWifiManager()?.connectionInfo?.supplicantState == SupplicantState.COMPLETED
        } else {
            getConnectivityManager()?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected ?: false
        }
    }

    /**
     * Called only by getCurrentSsid; unlike isConnected, it checks the TYPE_WIFI NetworkInfo on
     * every API level.
     */
    private fun isWifiConnected(): Boolean {
        val connectivityManager = getConnectivityManager()
        return connectivityManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected
                ?: false
    }

    /**
     * Returns the results of the last completed scan, or null when no WifiManager is available;
     * startScan only requests a new scan.
     */
    fun getScanResults(): List<ScanResult>? {
        return getWifiManager()?.scanResults
    }

    fun startScan() {
        getWifiManager()?.startScan()
    }
}
