/*
 * Lists nearby Wi-Fi networks and joins a chosen one in one of two ways. The scannedWifis getter
 * reads scan results from WIFIHelper, keeps the strongest entry per SSID, maps each to a WIFIBean,
 * drops the connected network and sorts by level. connectWiFi passes choiceBean and a password to
 * WIFIHelper, then polls the current SSID until it matches or time runs out. connectNetwork asks
 * ConnectivityManager for a matching Wi-Fi network and reports the outcome through callbacks.
 */
package com.brivofen.my.wifi.ui.wifi

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.WifiNetworkSpecifier
import android.os.PatternMatcher
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.WIFIHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class WIFIViewModel : ViewModel() {

    /**
     * Keeps the result with the highest level for each SSID and skips SSIDs that WIFIHelper treats
     * as unknown. SSIDs keep their first-seen order, because replacing a LinkedHashMap value keeps
     * its slot; for example, A at -70 followed by A at -50 leaves one A at -50.
     */
    private fun deduplicateScanResults(
        scanResults: MutableList<ScanResult>
    ): MutableList<ScanResult> {
        val uniqueWifis = LinkedHashMap<String, ScanResult>(scanResults.size)

        for (result in scanResults) {
            if (WIFIHelper.isUnknownSsid(result.SSID)) continue

            if (!uniqueWifis.containsKey(result.SSID)) {
                uniqueWifis[result.SSID] = result
            } else if (result.level > uniqueWifis[result.SSID]!!.level) {
                uniqueWifis[result.SSID] = result
            }
        }

        // The input list is cleared and refilled, so the caller's list becomes the result.
        scanResults.clear()
        scanResults.addAll(uniqueWifis.values)
        return scanResults
    }

    var isConnecting = false


    /**
     * Must be non-null before connectWiFi runs, or the !! throws.
     */
    var choiceBean: WIFIBean? = null
    /**
     * Resumes with true once the current SSID equals choiceBean's name, and with false if
     * WIFIHelper returns -1 or no match arrives in time.
     */
    suspend fun connectWiFi(password: String) = suspendCancellableCoroutine<Boolean> {
        viewModelScope.launch(Dispatchers.Default) {
            val connectState =
                WIFIHelper.connectToNetwork(choiceBean!!, password)
            if (connectState == -1) {
                it.resume(false) {}
                return@launch
            }

            // After a first 1 s wait, checks run with the counter at 7 down to -1, which gives
            // nine checks about 1 s apart, or roughly nine seconds in all.
            var delayTime = 8
            delay(1000)
            do {
                delayTime--
                if (choiceBean!!.wifiName == WIFIHelper.getCurrentSsid()) {
                    it.resume(true) {}
                    // Cancels the launched job itself after resuming.
                    cancel()
                    return@launch
                }
                if (delayTime < 0) {
                    break
                }
                delay(1000)
            } while (true)
            // Resumes with false only if the job was not cancelled in the meantime.
            if (isActive) {
                it.resume(false) {}
                cancel()
            }
        }
    }

    fun connectNetwork(
        wifiName: String,
        password: String,
        success: () -> Unit,
        failure: () -> Unit
    ) {
        // Literal match: only the SSID equal to wifiName satisfies the specifier.
        val specifier = WifiNetworkSpecifier.Builder()
            .setSsidPattern(PatternMatcher(wifiName, PatternMatcher.PATTERN_LITERAL))
            .setWpa2Passphrase(password)
            .build()

        // Removing the internet capability lets a network without internet access satisfy the
        // request.
        val request = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .setNetworkSpecifier(specifier)
            .build()

        val connectivityManager = App.instance.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Success leaves the callback registered; only onUnavailable unregisters it.
        val callback = WifiConnectCallback(connectivityManager, success, failure)
        connectivityManager.requestNetwork(request, callback)
    }

    class WifiConnectCallback(
        private val manager: ConnectivityManager,
        private val onSuccess: () -> Unit,
        private val onFail: () -> Unit
    ) : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // 绑定进程到网络（使连接生效）
            manager.bindProcessToNetwork(network)
            onSuccess()
        }

        override fun onUnavailable() {
            super.onUnavailable()
            manager.unregisterNetworkCallback(this)
            onFail()
        }
    }

    /**
     * Recomputed on every read, and returns an empty list when there are no scan results.
     */
    val scannedWifis: List<WIFIBean>
        get() {
            val wifiList = ArrayList<WIFIBean>()
            val scanResults = WIFIHelper.getScanResults()
            if (scanResults.isNullOrEmpty()) return wifiList

            val uniqueWifis = deduplicateScanResults(scanResults.toMutableList())

            uniqueWifis.forEach { info ->
                val scannedFillBean = WIFIBean()
                // Quotes are stripped from the SSID.
                scannedFillBean.wifiName = info.SSID.replace("\"", "")
                scannedFillBean.encryption = info.capabilities
                scannedFillBean.level = WIFIHelper.getSignalLevel(info.level).toString()
                wifiList.add(scannedFillBean)
            }
            val connectedWifiName = WIFIHelper.getConnectedSsid()
            // Removes the entry whose name equals the connected SSID before sorting.
            val list = wifiList.filterTo(ArrayList()) { it.wifiName != connectedWifiName }
            if (list.isNotEmpty()) {
                list.sortWith(SignalLevelComparator())
            }
            wifiList.clear()
            wifiList.addAll(list)
            return wifiList
        }

    class SignalLevelComparator : Comparator<WIFIBean> {
        override fun compare(o1: WIFIBean, o2: WIFIBean): Int {
            // The arguments are swapped so the sort is descending; levels compare as strings, so
            // "4" comes before "2".
            return compareValues(o2.level, o1.level)
        }
    }
}
