/*
 * Robolectric tests for the Wi-Fi tab of MainActivity, its password dialog and the connect-result
 * page. Each test fakes device state on Robolectric shadows (scan results, location, overlay
 * permission, the joined network), then builds the activity and checks views, dialogs, toasts and
 * started activities. The @Before setup grants everything the tab needs, and a test that needs
 * otherwise overrides one piece before calling main(). The helpers must run in order: main()
 * builds the screen, rows() lays out the list, tapRow() opens the password dialog, and
 * connectWith() types into that dialog. joined() then acts as the system finishing the connection
 * the app asked for.
 */
package com.brivofen.my.wifi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.ui.main.MainActivity
import com.brivofen.my.wifi.ui.net.NetScanActivity
import com.brivofen.my.wifi.ui.wifi.WIFIBean
import com.brivofen.my.wifi.ui.wifi.WIFIViewModel
import com.brivofen.my.wifi.ui.wifi.WiFiConnectResultActivity
import com.brivofen.my.wifi.ui.wifi.WiFiPasDialog
import com.wifi.Routher.safe.easy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

class WifiTabTest : AppTest() {
    private val app get() = Screens.app
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager

    @Before
    fun device() {
        // Location permission, location service, Wi-Fi and overlay drawing all start allowed, so
        // the happy path needs no setup in the test itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)
        wifi.isWifiEnabled = true
        ShadowSettings.setCanDrawOverlays(true)
        // This is the default scan: Home is secured at -60 and Cafe is open at -85. Later scan()
        // calls replace it rather than add to it.
        scan(result("Home", "[WPA2-PSK-CCMP][ESS]", -60), result("Cafe", "[ESS]", -85))
    }

    /**
     * Every result shares one BSSID, so rows differ only by SSID, capabilities and signal level.
     */
    private fun result(ssid: String, caps: String, level: Int) = ScanResult().apply {
        SSID = ssid; BSSID = "02:00:00:00:00:01"; capabilities = caps; this.level = level
    }

    /**
     * This replaces the shadow's whole scan list. main() then sends SCAN_RESULTS_AVAILABLE_ACTION.
     */
    private fun scan(vararg results: ScanResult) = shadowOf(wifi).setScanResults(results.toList())

    /** The device joins [ssid]: connection info, the network state and its broadcast. */
    private fun joined(ssid: String) {
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(ssid); shadowOf(it).setSupplicantState(SupplicantState.COMPLETED) })
        // The same NetworkInfo is both registered and broadcast, so a receiver and a later
        // ConnectivityManager query see one consistent connected Wi-Fi state.
        val info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info)
        app.sendBroadcast(Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info))
    }

    private fun main(): MainActivity {
        // setup() takes the activity through create, start and resume. Any receivers it registers
        // then exist before the broadcast below.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        Screens.idle(1000)
        return activity
    }

    private fun rows(activity: Activity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.rcyWifi)
        // Without a layout pass the RecyclerView has no child views, so childCount would be zero.
        // Only laid-out children are listed.
        Screens.layOut(list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    private fun tapRow(activity: Activity, index: Int) {
        // rows() is called for its layout pass, so getChildAt(index) matches the order rows()
        // returned.
        rows(activity)
        activity.findViewById<RecyclerView>(R.id.rcyWifi).getChildAt(index).performClick()
        Screens.idle()
    }

    /**
     * This cast throws ClassCastException when the latest dialog is some other dialog, such as the
     * one shown first without overlay permission.
     */
    private fun passwordDialog() = ShadowDialog.getLatestDialog() as WiFiPasDialog

    private fun connectWith(password: String) {
        val dialog = passwordDialog()
        dialog.findViewById<EditText>(R.id.etPassword).setText(password)
        Screens.idle(700)
        dialog.findViewById<View>(R.id.tvConnect).performClick()
    }

    @Test
    fun scanTapPasswordConnectOpensTheResultPage() {
        // The SSIDs are quoted, as WifiConfiguration stores them. "Office" must survive the
        // connect, and "Home" must end up last.
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Office\"" })
        wifi.addNetwork(WifiConfiguration().apply { SSID = "\"Home\"" })
        val activity = main()
        assertEquals("Wi-Fi Not Connected", activity.findViewById<TextView>(R.id.tvWifiConnect).text.toString())
        // Sorting then reversing makes the check independent of display order: "Home" sorts after
        // "Cafe", so the result is always [Home, Cafe].
        assertEquals(listOf("Home", "Cafe"), rows(activity).sorted().reversed())
        tapRow(activity, rows(activity).indexOf("Home"))
        assertEquals("Home", passwordDialog().findViewById<TextView>(R.id.tvWiFiName).text.toString())

        connectWith("password123")
        // This comes after the connect tap, so the app has already asked to join before the device
        // reports it joined.
        joined("Home")
        // peekNextStartedActivity does not consume the intent, so follow() below can still open
        // the result page.
        assertTrue(Screens.settle(5000) { shadowOf(activity).peekNextStartedActivity() != null })
        val result = Screens.follow<WiFiConnectResultActivity>(activity).get()
        assertEquals("Link Successfully", result.findViewById<TextView>(R.id.tvResult).text.toString())
        assertEquals("Home", result.findViewById<TextView>(R.id.tvWifiName).text.toString())
        assertEquals("Wi-Fi Connected Successful", activity.findViewById<TextView>(R.id.tvWifiConnect).text.toString())
        // containsAll ignores order and any extra recorded event codes.
        assertTrue(Screens.events().containsAll(listOf("qo", "wt", "wo", "wa", "wd")))
        // the other saved network stays; the chosen one is saved again with the new password
        assertEquals(listOf("\"Office\"", "\"Home\""), wifi.configuredNetworks.map { it.SSID })
        // The new password is stored quoted, as WifiConfiguration expects for a WPA key.
        assertEquals("\"password123\"", wifi.configuredNetworks.last().preSharedKey)
    }

    @Test
    fun withoutOverlayPermissionTheSystemDialogComesFirstAndCancelConnectsByNetworkRequest() {
        // Without overlay permission the first dialog shown has a tvCancel. Cancelling it leads to
        // the password dialog, and the connect then goes through a network request.
        ShadowSettings.setCanDrawOverlays(false)
        val activity = main()
        tapRow(activity, rows(activity).indexOf("Home"))
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvCancel).performClick()
        Screens.idle()
        connectWith("password123")
        Screens.idle()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Telling every registered callback that the shadow's active network is available stands
        // in for the system granting the request.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertTrue(Screens.settle(3000) { shadowOf(activity).peekNextStartedActivity() != null })
        val result = Screens.follow<WiFiConnectResultActivity>(activity).get()
        assertEquals("Link Successfully", result.findViewById<TextView>(R.id.tvResult).text.toString())
    }

    @Test
    fun withoutLocationTheTabAsksForItAndSaysWhenLocationIsOff() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        val activity = main()
        assertEquals("Please open the location service", ShadowToast.getTextOfLatestToast())
        // lastRequestedPermission records the most recent requestPermissions call, so this checks
        // that the tab asked for fine location alone.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun wifiOffShowsTheNoWifiImageAndConnectedShowsTheSsid() {
        // Wi-Fi is off before the activity is built, so the tab starts with the no-Wi-Fi image
        // shown and the list hidden.
        wifi.isWifiEnabled = false
        val activity = main()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivNoHasWifi).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.llWifi).visibility)

        wifi.isWifiEnabled = true
        joined("Home")
        Screens.idle()
        // Both the status text and the two name views must follow joined("Home").
        assertEquals("Wi-Fi Connected Successful", activity.findViewById<TextView>(R.id.tvWifiConnect).text.toString())
        assertEquals("Home", activity.findViewById<TextView>(R.id.tvWifiName).text.toString())
        assertEquals("Home", activity.findViewById<TextView>(R.id.tvWifiConnectName).text.toString())
    }

    @Test
    fun scanListKeepsTheStrongestOfEachNamedNetworkExceptTheConnectedOne() {
        // Worked example: the two Home entries keep only -40; the empty SSID and "<unknown ssid>"
        // are dropped; Cafe is dropped because joined() makes it the connected network. That
        // leaves Office at -95 with level "4" and Home at -40 with level "1", in that order.
        scan(result("Home", "[WPA2]", -80), result("Home", "[WPA2]", -40), result("", "[ESS]", -30),
            result("<unknown ssid>", "[ESS]", -30), result("Office", "[WPA2]", -95), result("Cafe", "[ESS]", -60))
        joined("Cafe")
        // The view model is built directly, with no activity, and reads the scan through the
        // shadowed WifiManager.
        val list = WIFIViewModel().scannedWifis
        assertEquals(listOf("Office" to "4", "Home" to "1"), list.map { it.wifiName to it.level })
    }

    @Test
    fun passwordRules() {
        val activity = main()
        tapRow(activity, rows(activity).indexOf("Home"))
        var connected: String? = null
        // The listener is replaced so the password the dialog accepts is captured rather than used
        // to connect. The second argument is ignored.
        passwordDialog().onConnectListener = { password, _ -> connected = password }
        // A password of spaces only counts as empty and gives the enter-password toast.
        connectWith("   ")
        assertEquals("Please enter the Wi Fi password", ShadowToast.getTextOfLatestToast())
        // Seven characters are rejected silently: the listener is never called and the connecting
        // panel stays hidden. Eight characters, below, are accepted.
        connectWith("1234567")
        assertNull(connected)
        assertEquals(View.GONE, passwordDialog().findViewById<View>(R.id.llConnecting).visibility)

        val eye = passwordDialog().findViewById<ImageView>(R.id.ivPas)
        // Tapping the eye switches its icon to ic_show_pas.
        eye.performClick()
        assertEquals(R.drawable.ic_show_pas, shadowOf(eye.drawable).createdFromResId)
        // Remember is switched on before the next connect, so the accepted password is saved under
        // "Home" in MMKV.
        passwordDialog().findViewById<View>(R.id.ivRememberPas).performClick()
        connectWith("12345678")
        assertEquals("12345678", connected)
        assertEquals("12345678", MMKVManager.getRememberedPassword("Home"))

        // Switching the dialog to an open "[ESS]" network makes an empty password acceptable.
        passwordDialog().updateWifi(WIFIBean("Cafe", "4", "[ESS]"))
        connectWith("")
        assertEquals("", connected)
    }

    @Test
    fun aRememberedPasswordPrefillsTheDialog() {
        // The password is saved before the activity exists, so the dialog prefills it and shows
        // remember as selected.
        MMKVManager.saveRememberedPassword("Home", "secret-pass")
        val activity = main()
        tapRow(activity, rows(activity).indexOf("Home"))
        assertEquals("secret-pass", passwordDialog().findViewById<EditText>(R.id.etPassword).text.toString())
        val remember = passwordDialog().findViewById<ImageView>(R.id.ivRememberPas)
        assertEquals(R.drawable.ic_remember_pas_select, shadowOf(remember.drawable).createdFromResId)
    }

    /**
     * The page reads isConnectSuccess and wifiName from its starting intent, and setup() runs it
     * up to resumed.
     */
    private fun resultPage(success: Boolean) = Robolectric.buildActivity(WiFiConnectResultActivity::class.java,
        Intent(app, WiFiConnectResultActivity::class.java).putExtra("isConnectSuccess", success).putExtra("wifiName", "Home")).setup()

    @Test
    fun resultPageButtons() {
        val fail = resultPage(false).get()
        assertEquals("Link Fail", fail.findViewById<TextView>(R.id.tvResult).text.toString())
        Screens.idle(700)
        fail.findViewById<View>(R.id.tvNetInformation).performClick()
        // Without a connected network, the net-information button only shows a toast.
        assertEquals("Please connect Wi Fi first", ShadowToast.getTextOfLatestToast())
        fail.findViewById<View>(R.id.ivWifiResult).performClick()
        assertTrue(fail.isFinishing)
        // The default of false means this passes only if isOpenVpnPageKey was put as true.
        assertTrue(shadowOf(fail).resultIntent.getBooleanExtra("isOpenVpnPageKey", false))

        val vpn = resultPage(true).get()
        Screens.idle(700)
        vpn.findViewById<View>(R.id.tvVpn).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(vpn).resultCode)
        // The default of true means this passes only if isOpenVpnPageKey is present and false.
        assertFalse(shadowOf(vpn).resultIntent.getBooleanExtra("isOpenVpnPageKey", true))

        val ok = resultPage(true).get()
        Screens.idle(700)
        ok.findViewById<View>(R.id.tvNetWorkTest).performClick()
        // Before joined(), the network test button starts nothing. nextStartedActivity consumes
        // the intent, so the check after joined() sees only the new start.
        assertNull(shadowOf(ok).nextStartedActivity)
        joined("Home")
        Screens.idle(700)
        ok.findViewById<View>(R.id.tvNetWorkTest).performClick()
        val scan = shadowOf(ok).nextStartedActivity
        assertEquals(NetScanActivity::class.java.name, scan.component!!.className)
        assertTrue(scan.getBooleanExtra("isNetWorkFrom", false))
    }
}
