/*
 * Robolectric tests for the network screens. The scan screen measures a download and then starts a
 * result screen; these tests build that result screen from the started intent and read it back.
 * Downloads go to a MockWebServer whose URL reaches the app through the speedtest.url system
 * property. serveFile sets the property and stopServer puts it back, so serveFile must run before
 * scan in any test that expects a measured rate. Result screens are also built straight from
 * hand-made intents carrying a netSpeed string, to check how speed bands choose icons and video
 * advice.
 */
package com.brivofen.my.wifi

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.widget.ImageView
import android.widget.TextView
import app.util.AppUtils
import com.brivofen.my.wifi.ui.net.NetInformationResultActivity
import com.brivofen.my.wifi.ui.net.NetScanActivity
import com.brivofen.my.wifi.ui.net.NetworkTestResultActivity
import com.wifi.Routher.safe.easy.R
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

class NetScreensTest : AppTest() {
    /**
     * JUnit makes a new test instance for each test, so each test gets its own server, and
     * stopServer shuts it down.
     */
    private val server = MockWebServer()
    /**
     * A getter, so every read returns the application Robolectric created for the current test.
     */
    private val app get() = Screens.app

    @After
    fun stopServer() {
        server.shutdown()
        // The property is reset so that a later test which never calls serveFile cannot reach this
        // stopped server; aFailedDownloadReportsZero relies on its download failing.
        System.setProperty("speedtest.url", "http://127.0.0.1:9/1M.iso")
    }

    private fun serveFile() {
        // sent over about 100 ms: when the whole body arrives before JSpeedTest has finished writing
        // its request, it now and then reports that write as an error
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(256 * 1024))).throttleBody(64 * 1024, 25, TimeUnit.MILLISECONDS))
        server.start()
        // The property is set only after start, so it carries the port the server was given.
        System.setProperty("speedtest.url", server.url("/1M.iso").toString())
    }

    /** Runs the scan screen to the result screen it opens; returns that intent. */
    private fun scan(networkTest: Boolean): Pair<Activity, Intent> {
        // isNetWorkFrom picks the flow: true leads to NetworkTestResultActivity, false to
        // NetInformationResultActivity, as the tests below assert.
        val scan = Robolectric.buildActivity(NetScanActivity::class.java,
            Intent(app, NetScanActivity::class.java).putExtra("isNetWorkFrom", networkTest)).setup().get()
        // The scan screen finishes itself once it has started its result screen. The 20 s budget
        // is real time, which covers the throttled download.
        assertTrue(Screens.settle(20_000) { scan.isFinishing })
        // nextStartedActivity removes the intent from the shadow's queue, so each scan call reads
        // it exactly once.
        return scan to shadowOf(scan).nextStartedActivity
    }

    @Test
    fun netInformationMeasuresTheDownloadAndShowsTheRate() {
        serveFile()
        // With location granted before the result screen is built, the screen fills IP and MAC at
        // once and does not ask. The permission test below covers the other case.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val (scan, next) = scan(false)
        assertEquals("Testing your phone Net information", scan.findViewById<TextView>(R.id.tvDetails).text.toString())
        assertEquals(NetInformationResultActivity::class.java.name, next.component!!.className)
        val speed = next.getStringExtra("netSpeed")!!
        // The rate travels as a string extra. The assert message shows that string if it does not
        // parse to more than zero.
        assertTrue(speed, speed.toDouble() > 0)
        val result = Robolectric.buildActivity(NetInformationResultActivity::class.java, next).setup().get()
        assertEquals("${speed.toDouble()}KB/s", result.findViewById<TextView>(R.id.tvNetSpeed).text.toString())
        assertEquals("0.0.0.0", result.findViewById<TextView>(R.id.tvIp).text.toString())
        assertTrue(result.findViewById<TextView>(R.id.tvMac).text.isNotEmpty())
        assertTrue(Screens.events().containsAll(listOf("qp1", "we")))
    }

    @Test
    fun aFailedDownloadReportsZero() {
        val (_, next) = scan(false)
        // With no server to reach, the rate is still handed on, as the string "0" rather than a
        // missing extra.
        assertEquals("0", next.getStringExtra("netSpeed"))
    }

    @Test
    fun networkTestPingsTheRouterAndTwoHosts() {
        serveFile()
        // A WifiInfo in the COMPLETED supplicant state makes the shadow WifiManager report a
        // finished connection before the scan runs.
        val connected = ShadowWifiInfo.newInstance().also { shadowOf(it).setSupplicantState(SupplicantState.COMPLETED) }
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(connected)
        val (scan, next) = scan(true)
        assertEquals("Network Test…", scan.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals(NetworkTestResultActivity::class.java.name, next.component!!.className)
        val result = Robolectric.buildActivity(NetworkTestResultActivity::class.java, next).setup().get()
        val router = result.findViewById<TextView>(R.id.tvRouter)
        // The pings run after the result screen is built and fill the router field later. settle
        // keeps the looper running for up to 15 s of real time while they do.
        assertTrue(Screens.settle(15_000) { router.text.isNotEmpty() })
        for (id in listOf(R.id.tvRouter, R.id.tvTotalGame, R.id.tvCommunityNetwork)) {
            val text = result.findViewById<TextView>(id).text.toString()
            // For example, "0.05ms" and "12.3ms" pass, while "12ms", an empty field or a negative
            // value fail.
            assertTrue(text, text.matches(Regex("\\d+\\.\\d{1,2}ms")) && !text.startsWith("-"))
        }
        val game = result.findViewById<TextView>(R.id.tvTotalGame).text.toString().removeSuffix("ms").toFloat()
        val community = result.findViewById<TextView>(R.id.tvCommunityNetwork).text.toString().removeSuffix("ms").toFloat()
        // Both texts lose their "ms" suffix and are compared as floats; the community time must be
        // no smaller than the game time.
        assertTrue(community >= game)
    }

    /**
     * createdFromResId is the drawable resource the background was loaded from, compared below
     * with R.drawable ids.
     */
    private fun background(view: ImageView) = shadowOf(view.background).createdFromResId

    @Test
    fun speedBandsSelectTheScenes() {
        // At 3000 all three scenes are selected, at 1500 video turns off, at 100 game turns off
        // too, and at 10 and 0.5 none is selected. The band edges therefore lie between these
        // values.
        val cases = listOf(
            "3000" to listOf(R.drawable.ic_speed_wifi_select, R.drawable.ic_game_select, R.drawable.ic_video_select),
            "1500" to listOf(R.drawable.ic_speed_wifi_select, R.drawable.ic_game_select, R.drawable.ic_video_unselect),
            "100" to listOf(R.drawable.ic_speed_wifi_select, R.drawable.ic_game_unselect, R.drawable.ic_video_unselect),
            "10" to listOf(R.drawable.ic_speed_wifi_unselect, R.drawable.ic_game_unselect, R.drawable.ic_video_unselect),
            "0.5" to listOf(R.drawable.ic_speed_wifi_unselect, R.drawable.ic_game_unselect, R.drawable.ic_video_unselect))
        for ((speed, icons) in cases) {
            val page = NetInformationResultActivity::class.java
            val activity = Robolectric.buildActivity(page, Intent(app, page).putExtra("netSpeed", speed)).setup().get()
            val shown = listOf(R.id.ivWifi, R.id.ivGame, R.id.ivVideo).map { background(activity.findViewById(it)) }
            // speed is the assert message, so a failure names its case.
            assertEquals(speed, icons, shown)
        }
        val slow = Robolectric.buildActivity(NetInformationResultActivity::class.java,
            Intent(app, NetInformationResultActivity::class.java).putExtra("netSpeed", "0.5")).setup().get()
        // A rate of 0.5 is shown as "0KB/s" and also switches the information icon to its
        // unselected drawable.
        assertEquals("0KB/s", slow.findViewById<TextView>(R.id.tvNetSpeed).text.toString())
        assertEquals(R.drawable.ic_info_unselect, background(slow.findViewById(R.id.ivInfo)))
    }

    @Test
    fun withoutLocationTheInformationWaitsForThePermission() {
        val page = NetInformationResultActivity::class.java
        val activity = Robolectric.buildActivity(page, Intent(app, page).putExtra("netSpeed", "100")).setup().get()
        // Without location the screen asks for ACCESS_FINE_LOCATION alone and leaves the IP blank
        // until an answer arrives.
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), ask.requestedPermissions.toList())
        assertEquals("", activity.findViewById<TextView>(R.id.tvIp).text.toString())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The grant is made on the application first, and the screen is then handed a granted
        // result by hand. Only after that does the IP field fill.
        activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("0.0.0.0", activity.findViewById<TextView>(R.id.tvIp).text.toString())
    }

    @Test
    fun videoRecommendationBands() {
        // With no connection info, only the netSpeed extra changes from case to case.
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(null)
        // 20 is the lowest case that gives 720P (19.9 drops to 360P), 1024 and 2048 both give
        // 1080P, and 3000 reaches 4K.
        val cases = listOf("3000" to "4K", "2048" to "1080P", "1024" to "1080P", "20" to "720P", "19.9" to "360P")
        for ((speed, video) in cases) {
            val page = NetworkTestResultActivity::class.java
            val activity = Robolectric.buildActivity(page, Intent(app, page).putExtra("netSpeed", speed)).setup().get()
            assertEquals("Accordng to your speed,We recommend $video videos", activity.findViewById<TextView>(R.id.tvVideoSpeedDetails).text.toString())
        }
    }

    @Test
    fun pingAverageParsing() {
        val output = """
            PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.
            --- 127.0.0.1 ping statistics ---
            3 packets transmitted, 3 received, 0% packet loss, time 2003ms
            rtt min/avg/max/mdev = 0.041/12.345/0.071/0.012 ms
        """.trimIndent()
        // The average is the middle figure of the rtt min/avg/max line: 12.345 here, not the min
        // 0.041 or the max 0.071.
        assertEquals(12.345f, AppUtils.parsePingAverage(output.byteInputStream()))
        // A null stream, empty output and output with no rtt line all give -1.
        assertEquals(-1f, AppUtils.parsePingAverage(null))
        assertEquals(-1f, AppUtils.parsePingAverage("".byteInputStream()))
        assertEquals(-1f, AppUtils.parsePingAverage("100% packet loss".byteInputStream()))
    }
}
