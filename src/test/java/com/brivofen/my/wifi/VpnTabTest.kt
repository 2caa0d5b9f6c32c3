/*
 * Tests the VPN tab of MainActivity: connecting and disconnecting through VpnViewModel and the
 * Core state, the server dialog and list, a failed connection, cancellation by refreshState and
 * the background timeout. Every test calls openVpnTab first, because it sets the controller that
 * every other helper reads. VPN consent is answered by taking the started consent intent and
 * feeding RESULT_OK back. Result pages and the server list arrive as intents the main activity
 * starts; the tests drain them from its shadow and build them as activities to check their views.
 */
package com.brivofen.my.wifi

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.ui.main.MainActivity
import com.brivofen.my.wifi.ui.vpn.SeverListActivity
import com.brivofen.my.wifi.ui.vpn.ServerBean
import com.brivofen.my.wifi.ui.vpn.VResultActivity
import com.brivofen.my.wifi.ui.vpn.VpnViewModel
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.wifi.Routher.safe.easy.R
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class VpnTabTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val main get() = controller.get()
    /**
     * ViewModelProvider on the same activity returns the same VpnViewModel, so every read sees one
     * model.
     */
    private val model get() = ViewModelProvider(main)[VpnViewModel::class.java]
    /**
     * Finds the view inside the first VpnFragment the activity holds; openVpnTab must have run.
     */
    private fun vpnView(id: Int): View = main.supportFragmentManager.fragments.first { it is com.brivofen.my.wifi.ui.vpn.VpnFragment }.requireView().findViewById(id)
    private fun vpnText() = (vpnView(R.id.tvVpn) as TextView).text.toString()

    private fun openVpnTab() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Tapping ivVpn shows the VPN tab; 1 s of settling lets its fragment build its views.
        main.findViewById<View>(R.id.ivVpn).performClick()
        Screens.settle(1000)
    }

    /** Taps connect and answers the system's VPN consent with OK. */
    private fun tapConnectWithConsent() {
        vpnView(R.id.tvVpn).performClick()
        // The connect tap starts the system consent intent, which must be answered before
        // connecting goes on.
        val consent = shadowOf(main).nextStartedActivity
        assertNotNull(consent)
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
    }

    private fun nextResultPage(): Intent? {
        // Waits up to 10 s for a result page to head the queue.
        Screens.settle(10_000) { shadowOf(main).peekNextStartedActivity()?.component?.className == VResultActivity::class.java.name }
        // Drains every started intent and keeps the last result page; other intents started
        // meanwhile are discarded.
        return generateSequence { shadowOf(main).nextStartedActivity }.lastOrNull { it.component?.className == VResultActivity::class.java.name }
    }

    @Test
    fun connectShowsTheResultThenDisconnects() {
        openVpnTab()
        tapConnectWithConsent()
        // Connecting is set at once, before any looper time runs.
        assertEquals(BaseService.State.Connecting, model.stateData.value)
        val connected = nextResultPage()!!
        assertEquals("VPN is on", vpnText())
        assertTrue(connected.getBooleanExtra("isConnectKey", false))
        assertEquals("United States-Local", connected.getStringExtra("address"))
        val page = Robolectric.buildActivity(VResultActivity::class.java, connected).setup().get()
        assertEquals("Successful Connection", page.findViewById<TextView>(R.id.tvResult).text.toString())
        Screens.settle(2000)
        // After about 2 s the timer must show between 00:00:01 and 00:00:09.
        assertTrue((vpnView(R.id.tvTime) as TextView).text.toString().matches(Regex("00:00:0[1-9]")))
        assertTrue(Screens.events().containsAll(listOf("xin_3", "xin_4", "ko_2", "xin_1", "xin_2", "ko_4", "ko_3")))

        vpnView(R.id.tvVpn).performClick()
        // A tap while connected moves to Stopping at once.
        assertEquals(BaseService.State.Stopping, model.stateData.value)
        val stopped = nextResultPage()!!
        assertFalse(stopped.getBooleanExtra("isConnectKey", true))
        assertEquals("United States-Local", stopped.getStringExtra("address"))
        assertEquals("Tap to Connect", vpnText())
        assertEquals(BaseService.State.Stopped, Core.state)
        assertTrue(Screens.events().contains("xji_1"))
    }

    private fun chooseServer(): Intent {
        vpnView(R.id.llSever).performClick()
        // tvSwitch in the server dialog opens the server list.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvSwitch).performClick()
        Screens.settle(3000) { shadowOf(main).peekNextStartedActivity() != null }
        return shadowOf(main).nextStartedActivity
    }

    private fun serverList(intent: Intent): Pair<SeverListActivity, List<String>> {
        val list = Robolectric.buildActivity(SeverListActivity::class.java, intent).setup().get()
        val rcy = list.findViewById<RecyclerView>(R.id.rcyList)
        // Lays the list out and runs 700 ms of looper time, so the RecyclerView creates its rows
        // and they can be read.
        Screens.layOut(rcy)
        Screens.idle(700)
        return list to (0 until rcy.childCount).map { rcy.getChildAt(it).findViewById<TextView>(R.id.tvAddress).text.toString() }
    }

    private fun row(list: SeverListActivity, index: Int) = list.findViewById<RecyclerView>(R.id.rcyList).getChildAt(index)

    @Test
    fun serverChoiceGoesThroughTheRewardedAdAndTheListRules() {
        openVpnTab()
        val open = chooseServer()
        assertEquals(SeverListActivity::class.java.name, open.component!!.className)
        assertEquals("", open.getStringExtra("ipKey"))
        // With no server chosen yet, ipKey is empty and smart mode is on.
        assertTrue(open.getBooleanExtra("isSmartKey", false))
        assertTrue(Screens.events().contains("switch_server"))

        val (smart, names) = serverList(open)
        assertEquals(listOf("Smart Server", "United States"), names)
        // In smart mode the Smart Server row carries the selected background.
        assertEquals(R.drawable.bg_white_r16, shadowOf(row(smart, 0).background).createdFromResId)
        row(smart, 1).performClick()
        val chosen = shadowOf(smart).resultIntent
        assertFalse(chosen.getBooleanExtra("isSmartServer", true))
        val server = chosen.getSerializableExtra("server") as ServerBean
        // The United States row returns the configured server with its IP.
        assertEquals("127.0.0.1", server.ip)

        // manual mode: the selected server does nothing, Smart Server returns smart
        val (manual, _) = serverList(Intent(open).putExtra("ipKey", "127.0.0.1").putExtra("isSmartKey", false))
        assertEquals(R.drawable.bg_white_r16, shadowOf(row(manual, 1).background).createdFromResId)
        row(manual, 1).performClick()
        // The selected server's row leaves the list open.
        assertFalse(manual.isFinishing)
        row(manual, 0).performClick()
        assertTrue(shadowOf(manual).resultIntent.getBooleanExtra("isSmartServer", false))
        manual.onBackPressed()
        // Backing out of the list logs li_5.
        assertTrue(Screens.events().contains("li_5"))

        // Feeds the earlier choice back to the main activity, which updates the location name,
        // flag and chosenServer.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, chosen)
        assertEquals("United States", (vpnView(R.id.tvLocation) as TextView).text.toString())
        assertEquals(R.drawable.ic_us, shadowOf((vpnView(R.id.ivLocation) as ImageView).drawable).createdFromResId)
        assertEquals("127.0.0.1", model.chosenServer!!.ip)
    }

    @Test
    fun aServerChangeWhileConnectedReconnectsWithoutADisconnectionPage() {
        openVpnTab()
        tapConnectWithConsent()
        nextResultPage()
        Screens.idle(700)
        val open = chooseServer()
        val server = com.brivofen.my.wifi.manager.RemoteConfigManager.vpnServerList.single()
        // Picking a server while connected stops the VPN and starts a new consent intent.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, Intent().putExtra("isSmartServer", false).putExtra("server", server))
        val consent = shadowOf(main).nextStartedActivity
        Screens.idle()
        assertEquals(BaseService.State.Stopped, Core.state)
        // isStopped stays false after a stop that comes from a server change.
        assertFalse(model.isStopped)
        assertEquals("Tap to Connect", vpnText())

        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null)
        Screens.settle(10_000) { Core.state == BaseService.State.Connected && shadowOf(main).peekNextStartedActivity() != null }
        // Every result page started after the reconnect is collected; only one connection page may
        // be among them.
        val pages = generateSequence { shadowOf(main).nextStartedActivity }.filter { it.component?.className == VResultActivity::class.java.name }.toList()
        assertEquals(listOf(true), pages.map { it.getBooleanExtra("isConnectKey", false) })
        assertEquals("127.0.0.1", model.selectedServer!!.ip)
    }

    @Test
    fun cancellingTheServerDialogLogsIt() {
        openVpnTab()
        vpnView(R.id.llSever).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.tvCancel).performClick()
        assertFalse(dialog.isShowing)
        assertTrue(Screens.events().contains("switch_cancel"))
    }

    @Test
    fun noReachableServerShowsTheFailureAndResetsTheControls() {
        openVpnTab()
        model.chosenServer = ServerBean("US", "0.0.0.1", "United States", "Nowhere", -1f, "x", "aes-256-gcm", 8388)
        tapConnectWithConsent()
        // Waits up to 15 s for the failure toast.
        assertTrue(Screens.settle(15_000) { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("Unfortunately, the connection failed. Please try again.", ShadowToast.getTextOfLatestToast())
        Screens.idle(300)
        assertEquals("Tap to Connect", vpnText())
        assertTrue(vpnView(R.id.tvVpn).isEnabled)
        // After a failure Core returns to Idle, not Stopped.
        assertEquals(BaseService.State.Idle, Core.state)
    }

    @Test
    fun goingToTheBackgroundCancelsAConnectAndADisconnect() {
        openVpnTab()
        tapConnectWithConsent()
        assertTrue(model.connectJob!!.isActive)
        // refreshState while connecting cancels the connect job and shows Stopped.
        main.refreshState()
        assertEquals(BaseService.State.Stopped, model.stateData.value)
        assertTrue(model.connectJob!!.isCancelled)

        Screens.idle(700)
        tapConnectWithConsent()
        nextResultPage()
        Screens.idle(700)
        vpnView(R.id.tvVpn).performClick()
        assertTrue(model.disconnectJob!!.isActive)
        // refreshState while disconnecting leaves the VPN Connected, in both the model and Core.
        main.refreshState()
        assertEquals(BaseService.State.Connected, model.stateData.value)
        assertEquals(BaseService.State.Connected, Core.state)
    }

    @Test
    fun aSlowAdvertLoadTimesOutAndTheConnectAndDisconnectGoOn() {
        openVpnTab()
        // a VLINK load that never ends
        Advert::class.java.getDeclaredField("loadJob").apply { isAccessible = true }.set(Advert.VLINK, Job())
        tapConnectWithConsent()
        Screens.settle(3000)
        // 16 s of looper time passes the advert wait, and the connect goes on without the ad.
        Screens.idle(16_000)
        assertEquals(BaseService.State.Connected, Core.state)
        Screens.idle(700)
        vpnView(R.id.tvVpn).performClick()
        assertEquals(BaseService.State.Stopping, model.stateData.value)
        // The disconnect likewise waits out the stuck advert and reaches Stopped.
        Screens.idle(16_000)
        assertEquals(BaseService.State.Stopped, Core.state)
    }

    /**
     * timer is private, so it is read by reflection; it is null while no timeout is pending.
     */
    private fun timer() = VpnViewModel::class.java.getDeclaredField("timer").apply { isAccessible = true }.get(model)

    @Test
    fun tenMinutesInTheBackgroundStopTheVpn() {
        openVpnTab()
        tapConnectWithConsent()
        nextResultPage()
        // Stopping the activity while connected starts the timer.
        controller.pause().stop()
        Screens.idle()
        assertNotNull(timer())
        controller.restart().resume()
        Screens.idle()
        // Coming back to the foreground clears it.
        assertNull(timer())

        // Running TimeoutTask directly stands for the ten minutes passing, and it stops the VPN.
        VpnViewModel.TimeoutTask().run()
        Screens.settle(1000)
        assertEquals(BaseService.State.Stopped, Core.state)
    }
}
