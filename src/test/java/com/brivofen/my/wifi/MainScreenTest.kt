/*
 * Robolectric tests for the main screen. They cover a hot start through the splash ad that returns
 * to the existing main screen, and closing an ad screen left on top when the app goes to the
 * background. They also cover the guide's five-second skip countdown, its VPN consent flow, the
 * back-press guide for referred users, and the tab icons.
 */
package com.brivofen.my.wifi

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.manager.VpnGuard
import com.brivofen.my.wifi.ui.main.MainActivity
import com.brivofen.my.wifi.ui.splash.SplashActivity
import com.wifi.Routher.safe.easy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainScreenTest : AppTest() {

    private fun guide(activity: MainActivity) = activity.findViewById<View>(R.id.group_guide).visibility

    @Test
    fun hotStartShowsTheSplashAdAndReturnsToTheSameMain() {
        val (_, main) = Screens.startToMain()
        // Stopping and restarting the main screen counts as a hot start, which must launch
        // SplashActivity with isHot set.
        main.pause().stop()
        main.restart().resume()
        val hot = shadowOf(Screens.app).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, hot.component!!.className)
        assertTrue(hot.getBooleanExtra("isHot", false))

        val splash = Robolectric.buildActivity(SplashActivity::class.java, hot).setup()
        assertTrue(Screens.settle(10_000) { splash.get().isFinishing })
        val started = generateSequence { shadowOf(Screens.app).nextStartedActivity }.toList()
        // The hot splash must finish without starting a new main screen, because the old one is
        // still there.
        assertTrue(started.none { it.component?.className == MainActivity::class.java.name })
        assertEquals("qr", Screens.events().last { it.startsWith("q") })
    }

    @Test
    fun goingToTheBackgroundFinishesAnAdScreenLeftOnTop() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val ad = Robolectric.buildActivity(com.google.android.gms.ads.AdActivity::class.java).setup()
        main.pause().stop()
        // Both screens go to the background; only the ad screen is expected to finish, within 3
        // seconds.
        ad.pause().stop()
        assertTrue(Screens.settle(3000) { ad.get().isFinishing })
        assertFalse(main.get().isFinishing)
    }

    @Test
    fun guideCountsDownBeforeSkipHidesIt() {
        MMKVManager.isInstallReferrer = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val skip = activity.findViewById<TextView>(R.id.skip_guide)
        assertEquals(View.VISIBLE, guide(activity))
        // The counter starts at 5 and drops by one each second. A tap while it is counting leaves
        // the guide up; once it reads Skip, after 5.1 s in total, a tap hides the guide.
        assertEquals("Skip(5)", skip.text.toString())
        Screens.idle(1000)
        assertEquals("Skip(4)", skip.text.toString())
        skip.performClick()
        assertEquals(View.VISIBLE, guide(activity))
        Screens.idle(4100)
        assertEquals("Skip", skip.text.toString())
        skip.performClick()
        assertEquals(View.GONE, guide(activity))
    }

    @Test
    fun guideActionAsksForVpnConsentThenConnectsOnTheVpnTab() {
        MMKVManager.isInstallReferrer = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Tapping the guide action starts the VPN consent screen and keeps the guide visible until
        // a result arrives.
        activity.findViewById<View>(R.id.action_guide).performClick()
        val consent = shadowOf(activity).nextStartedActivity
        assertEquals(View.VISIBLE, guide(activity))
        assertTrue(Screens.events().contains("xin_3"))

        // An OK consent result hides the guide and moves the pager to the VPN page at index 1.
        shadowOf(activity).receiveResult(consent, android.app.Activity.RESULT_OK, null)
        assertTrue(Screens.events().contains("xin_4"))
        assertEquals(View.GONE, guide(activity))
        assertEquals(1, activity.findViewById<ViewPager2>(R.id.vp).currentItem)
        assertTrue(Screens.events().contains("ko_2"))
    }

    @Test
    fun backShowsTheGuideOnceForAReferredUser() {
        // With isReferred set, the guide stays hidden at launch, and the first back press shows it
        // and records it as shown.
        MMKVManager.isReferred = true
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.GONE, guide(activity))
        activity.onBackPressed()
        assertEquals(View.VISIBLE, guide(activity))
        assertTrue(VpnGuard.hasShownBackGuide())

        // Once the guide has been shown, later back presses neither show it again nor finish the
        // activity.
        activity.findViewById<View>(R.id.group_guide).visibility = View.GONE
        activity.onBackPressed()
        assertEquals(View.GONE, guide(activity))
        assertFalse(activity.isFinishing)
    }

    @Test
    fun backMovesToTheBackWithoutReferral() {
        // Without referral, and with isInstallReferrer cleared by the base class, a back press
        // shows no guide and records nothing.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.onBackPressed()
        assertEquals(View.GONE, guide(activity))
        assertFalse(VpnGuard.hasShownBackGuide())
    }

    @Test
    fun tabIconsSwitchPagesAndImages() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.vp)
        assertEquals(0, pager.currentItem)
        activity.findViewById<View>(R.id.ivVpn).performClick()
        assertEquals(1, pager.currentItem)
        assertEquals(R.drawable.ic_v_select, shadowOf(activity.findViewById<android.widget.ImageView>(R.id.ivVpn).drawable).createdFromResId)
        activity.findViewById<View>(R.id.ivWifi).performClick()
        // Running 200 ms of looper time lets the pager return to the first page before the check.
        Screens.idle(200)
        assertEquals(0, pager.currentItem)
        assertEquals(R.drawable.ic_wifi_select, shadowOf(activity.findViewById<android.widget.ImageView>(R.id.ivWifi).drawable).createdFromResId)
    }
}
