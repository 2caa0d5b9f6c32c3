/*
 * Base class for the app's Robolectric tests, run by AppTestRunner. Before each test it waits for
 * the install-referrer check and clears its flags. After each test it wipes MMKV's backing
 * preferences and, mostly by reflection, resets every singleton field the tests touch: the Wi-Fi
 * helper, TBA network state, the click debounce, the activity stack, ad caches, VPN state, the
 * utility lifecycle tracker, androidx.startup and WorkManager.
 */
package com.brivofen.my.wifi

import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.ActivityManager
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.google.android.gms.ads.StandInAds
import org.junit.After
import org.junit.Before
import com.brivofen.my.wifi.manager.MMKVManager
import org.junit.runner.RunWith

/**
 * Robolectric keeps one class loader for many tests, so the app's singletons outlive a test:
 * each test leaves them as a fresh process would have them.
 */
@RunWith(AppTestRunner::class)
abstract class AppTest {
    /**
     * App.onCreate's install-referrer check finishes on its own thread: without a Play Store it
     * answers "not supported", which counts as referred. Tests start once it is done, unreferred.
     */
    @Before
    fun settleReferrerCheck() {
        // Waits up to 5 seconds for the check to set isInstallReferrer. The flags are cleared only
        // afterwards, so a late answer cannot overwrite them.
        Screens.settle(5000) { MMKVManager.isInstallReferrer }
        MMKVManager.isInstallReferrer = false
        MMKVManager.isReferred = false
    }

    @After
    fun resetSingletons() {
        // Uses commit rather than apply so the clear is written before the next test starts
        // reading.
        Screens.app.getSharedPreferences("mmkv.default", 0).edit().clear().commit()
        for (name in listOf("wifiManager", "connectivityManager")) {
            WIFIHelper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(WIFIHelper, null)
        }
        WIFIHelper.ready = false
        val tba = com.brivofen.my.wifi.tba.TbaUtils::class.java
        tba.getDeclaredField("networkIp").apply { isAccessible = true }.set(com.brivofen.my.wifi.tba.TbaUtils, "")
        (tba.getDeclaredField("updateIpFlag").apply { isAccessible = true }.get(com.brivofen.my.wifi.tba.TbaUtils) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        app.util.AppUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.set(app.util.AppUtils, 0L)
        ActivityManager.activityStack.clear()
        ActivityManager.isColdStart = true
        ActivityManager.isVisible = false
        // Dropping cache and loadJob and zeroing showTime leaves every ad slot unloaded and free
        // to show.
        for (ad in Advert.values()) {
            for (name in listOf("cache", "loadJob")) {
                Advert::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ad, null)
            }
            ad.showTime = 0
        }
        app.ad.AdLimiter.resetClickId()
        StandInAds.noFillUnits.clear()
        Core.callbacks.clear()
        Core.state = BaseService.State.Idle
        // The blankj lifecycle tracker counts foreground activities across tests, so its counters
        // and lists are reset to the state of a fresh process.
        val blankj = Class.forName("com.blankj.utilcode.util.UtilsActivityLifecycleImpl")
        val lifecycle = blankj.getDeclaredField("INSTANCE").apply { isAccessible = true }.get(null)
        for ((name, value) in listOf("mForegroundCount" to 0, "mConfigCount" to 0, "mIsBackground" to false)) {
            blankj.getDeclaredField(name).apply { isAccessible = true }.set(lifecycle, value)
        }
        for (name in listOf("mActivityList", "mStatusListeners")) {
            (blankj.getDeclaredField(name).apply { isAccessible = true }.get(lifecycle) as MutableCollection<*>).clear()
        }
        // Nulling these static instances makes the next test's application build a new
        // AppInitializer and WorkManager instead of reusing this test's.
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }
}
