/*
 * Robolectric tests for the ad layer: config-driven slots, waterfall fallback on no fill,
 * single-use cached ads that expire after 50 minutes, show and click limits, the 48-hour
 * repeated-click block, the native re-show delay and callbacks after full-screen dismissal. Each
 * test loads a slot with Advert.loadAdvert and runs the looper before checking the cache, the
 * views or the MMKV counters. The base class resets all shared state after each test.
 */
package com.brivofen.my.wifi

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.ad.AdDisplayer
import app.ad.AdLimiter
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.adver.BaseAd
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.manager.RemoteConfigManager
import com.brivofen.my.wifi.ui.wifi.WiFiConnectResultActivity
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.wifi.Routher.safe.easy.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AdsTest : AppTest() {
    private val info get() = RemoteConfigManager.advertInfo!!

    private fun load(ad: Advert) {
        ad.loadAdvert()
        // Runs pending looper tasks so the load's callbacks have landed before any assertion.
        Screens.idle()
    }

    private fun screen() = Robolectric.buildActivity(FragmentActivity::class.java).setup()

    @Test
    fun aResultScreenShowsItsNativeAdFromTheConfig() {
        load(Advert.RESULT)
        val page = Robolectric.buildActivity(WiFiConnectResultActivity::class.java).setup().get()
        Screens.idle()
        val ad = page.findViewById<FrameLayout>(R.id.flAds)
        // single() also checks that the result slot holds exactly one ad; the headline is expected
        // to show that ad's id.
        val unit = info.result.single().id
        assertEquals(unit, ad.findViewById<TextView>(R.id.headline_view).text.toString())
        assertEquals("Install", ad.findViewById<TextView>(R.id.cta_view).text.toString())
        assertEquals(View.INVISIBLE, ad.findViewById<View>(R.id.icon_view).visibility)
        assertEquals(View.GONE, ad.findViewById<View>(R.id.media_view).visibility)
        // A native ad on the result screen is expected to leave the full-screen show counter at 0.
        assertEquals(0, MMKVManager.showAdNumber)
    }

    @Test
    fun theWaterfallFallsThroughANoFillToTheNextId() {
        // Puts an unfillable id first so the waterfall must try it, fail and move on. The cached
        // ad must then come from the former first id, which is now at index 1.
        info.wHome.add(0, BaseAd("dead-unit", 2, "n", "admob"))
        StandInAds.noFillUnits += "dead-unit"
        load(Advert.WHOME)
        assertEquals(info.wHome[1].id, Advert.WHOME.getCache()!!.id)
    }

    @Test
    fun aCachedAdIsHandedOutOnceAndExpiresAfterFiftyMinutes() {
        load(Advert.SCAN)
        assertNotNull(Advert.SCAN.getCache())
        // A second getCache right after the first returns null, because handing an ad out empties
        // the cache.
        assertNull(Advert.SCAN.getCache())
        load(Advert.SCAN)
        assertTrue(Advert.SCAN.hasCache())
        val cache = Advert::class.java.getDeclaredField("cache").apply { isAccessible = true }
        (cache.get(Advert.SCAN) as com.brivofen.my.wifi.adver.AdBean).createTime -= 3_000_001
        assertFalse(Advert.SCAN.hasCache())
        assertNull(Advert.SCAN.getCache())
    }

    @Test
    fun showAndClickLimitsStopLoadsAndShows() {
        // Reaching showLimit, and separately clickLimit, each makes loadAdvert return null without
        // starting a load.
        MMKVManager.showAdNumber = info.showLimit
        assertNull(Advert.LOAGING.loadAdvert())
        MMKVManager.showAdNumber = 0
        MMKVManager.clickAdNumber = info.clickLimit
        assertNull(Advert.LOAGING.loadAdvert())
        MMKVManager.clickAdNumber = 0
        load(Advert.LOAGING)
        // The limit is reached after the ad is cached, so the show path itself must refuse: the
        // callback still runs once and no show is counted.
        MMKVManager.clickAdNumber = info.clickLimit
        val activity = screen().get()
        var back = 0
        AdDisplayer.showAd(Advert.LOAGING, activity, null, activity.lifecycle) { back++ }
        assertEquals(1, back)
        assertEquals(0, MMKVManager.showAdNumber)
    }

    @Test
    fun aRepeatedClickIsCountedOnceAndBlocksAdsFor48Hours() {
        // The first click on a unit is counted once. A second click on the same unit adds nothing
        // to the count but stamps the 48-hour block.
        AdLimiter.resetClickId()
        AdLimiter.recordClickId("unit")
        assertEquals(1, MMKVManager.clickAdNumber)
        assertTrue(MMKVManager.isClickLimitExpired)
        AdLimiter.recordClickId("unit")
        assertEquals(1, MMKVManager.clickAdNumber)
        assertFalse(MMKVManager.isClickLimitExpired)

        load(Advert.WLINK)
        val activity = screen().get()
        var back = 0
        AdDisplayer.showAd(Advert.WLINK, activity, null, activity.lifecycle) { back++ }
        assertEquals(1, back)
        // While the block is active the show is skipped, the callback still runs, and the cached
        // ad is kept.
        assertTrue(Advert.WLINK.hasCache())

        // Stamping a time 48 hours and 1 ms in the past makes the block expire.
        MMKVManager.setClickDoubleLimit(System.currentTimeMillis() - 48 * 3600_000L - 1)
        assertTrue(MMKVManager.isClickLimitExpired)
    }

    @Test
    fun aNativeSlotShowsAgainOnlyAfterTenAndAHalfSeconds() {
        val activity = screen().get()
        val container = FrameLayout(activity)
        load(Advert.WHOME)
        AdDisplayer.showAd(Advert.WHOME, activity, container, activity.lifecycle) {}
        assertEquals(1, container.childCount)
        container.removeAllViews()
        Screens.idle()
        AdDisplayer.showAd(Advert.WHOME, activity, container, activity.lifecycle) {}
        assertEquals(0, container.childCount)
        // A second show inside the window adds no view. Moving the last show time back 10.5 s lets
        // the slot show again.
        Advert.WHOME.showTime -= 10_500
        AdDisplayer.showAd(Advert.WHOME, activity, container, activity.lifecycle) {}
        assertEquals(1, container.childCount)
    }

    @Test
    fun aFullScreenAdCallsBackWhenDismissedAndCountsTheShow() {
        load(Advert.VLINK)
        assertTrue(Advert.VLINK.hasCache() && Advert::class.java.getDeclaredField("cache").apply { isAccessible = true }.get(Advert.VLINK).let { (it as com.brivofen.my.wifi.adver.AdBean).ad is InterstitialAd })
        val controller = screen()
        val activity = controller.get()
        var back = 0
        AdDisplayer.showAd(Advert.VLINK, activity, null, activity.lifecycle) { back++ }
        // The callback waits for dismissal, but the show is counted at once.
        assertEquals(0, back)
        assertEquals(1, MMKVManager.showAdNumber)
        Screens.idle()
        assertEquals(1, back)

        // an ad that fails to show calls back too
        load(Advert.VLINK)
        // A finished activity makes the show fail, and that failure must still call back once.
        activity.finish()
        AdDisplayer.showAd(Advert.VLINK, activity, null, activity.lifecycle) { back++ }
        Screens.idle()
        assertEquals(2, back)

        // On a paused screen the callback runs before showAd returns. Across the three attempts
        // only two shows are counted.
        controller.pause()
        AdDisplayer.showAd(Advert.VLINK, activity, null, activity.lifecycle) { back++ }
        assertEquals(3, back)
        assertEquals(2, MMKVManager.showAdNumber)
    }
}
