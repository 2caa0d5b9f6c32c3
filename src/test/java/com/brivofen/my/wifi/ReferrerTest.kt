/*
 * Tests the install-referrer flow. A fake Play Store referrer service is registered with
 * Robolectric's package manager and bound through InstallReferrerClient. InstallReferrerManager
 * then sets MMKVManager flags, logs analytics and uploads an install payload to a MockWebServer
 * given as tba.url. freshInstall clears the mmkv.default preferences and the log before each test,
 * so each test starts as a first launch, and a test sets MMKVManager fields itself to act as an
 * upgrade or a later start. Uploads are matched by the referrer they carry, because an earlier
 * test's upload may still arrive.
 */
package com.brivofen.my.wifi

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Bundle
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.brivofen.my.wifi.manager.InstallReferrerManager
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.manager.ReferrerStateListener
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

class ReferrerTest : AppTest() {
    private val app get() = Screens.app
    private val server = MockWebServer()

    /** The Play Store's referrer service, answering the library's request as the store does. */
    private class PlayStore(private val referrer: String) : IGetInstallReferrerService.Stub() {
        // Counts queries, so tests can prove the store was never asked.
        var calls = 0
        override fun c(request: Bundle): Bundle {
            calls++
            return Bundle().apply {
                putString("install_referrer", referrer)
                // This click timestamp comes back in the uploaded install payload as detain; see
                // the first test.
                putLong("referrer_click_timestamp_seconds", 1_700_000_000)
                putLong("install_begin_timestamp_seconds", 1_700_000_100)
                putString("install_version", "1.0")
            }
        }
    }

    private fun installPlayStore(referrer: String): PlayStore {
        val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        val pm = shadowOf(app.packageManager)
        // The library finds the store by this package, so it must be installed before the service
        // is added.
        pm.installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            @Suppress("DEPRECATION")
            versionCode = 80837300
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
        })
        pm.addServiceIfNotPresent(component)
        // The intent filter lets the library's bind intent resolve to this component.
        pm.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        val store = PlayStore(referrer)
        // as on Android, unbinding does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
        // Binding with exactly this action and component hands back the PlayStore stub as the
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(component), component, store)
        return store
    }

    @Before
    fun freshInstall() {
        // commit writes synchronously, so the cleared state holds before the app reads it.
        app.getSharedPreferences("mmkv.default", 0).edit().clear().commit()
        server.start()
        System.setProperty("tba.url", server.url("/tba").toString())
        server.dispatcher = object : Dispatcher() {
            // Every request gets an empty 200 answer; bodies are read later through takeRequest.
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
        // Clearing the log limits userProperties and Screens.events to this test's entries.
        ShadowLog.clear()
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.setProperty("tba.url", "http://127.0.0.1:9/tba")
    }

    private fun userProperties() = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }.filter { it.startsWith("user property") }

    /** The next install upload of [referrer] (an earlier test's upload may still arrive). */
    private fun installUpload(referrer: String, millis: Long = 8000) = Screens.posted(server, millis) {
        JSONObject(it).optJSONObject("tic")?.optString("geranium") == referrer
    }?.let { JSONObject(it).getJSONObject("tic") }

    @Test
    fun firstInstallWithAKnownReferrerMarksTheUserAndUploadsTheInstall() {
        installPlayStore("utm_source=google-play&gclid=abc123")
        InstallReferrerManager.loadReferrer()
        assertTrue(Screens.settle(8000) { MMKVManager.isInstallReferrer })
        // A first install stores 1_000_000 as versionCode;
        // aLaterStartQueriesOnlyUntilAQuerySucceeded uses that value to act as the same version.
        assertEquals(1_000_000, MMKVManager.versionCode)
        assertTrue(MMKVManager.isReferred && MMKVManager.isInstallSuccess && MMKVManager.isUploadInstallTba)
        assertTrue(Screens.events().containsAll(listOf("fer_g1", "fer_d2")))
        assertEquals(listOf("user property fer_c3="), userProperties())
        val tic = installUpload("utm_source=google-play&gclid=abc123")!!
        // detain equals the click timestamp the PlayStore stub returns.
        assertEquals(1_700_000_000, tic.getLong("detain"))
    }

    @Test
    fun anUnknownReferrerIsNotReferred() {
        installPlayStore("utm_source=newsletter")
        InstallReferrerManager.loadReferrer()
        assertTrue(Screens.settle(8000) { MMKVManager.isInstallSuccess })
        // The extra 300 ms lets any later write to isReferred land before it is read.
        Screens.settle(300)
        assertFalse(MMKVManager.isReferred)
        // This referrer sets the fer_b4 property instead of the first test's fer_c3.
        assertEquals(listOf("user property fer_b4="), userProperties())
    }

    @Test
    fun anUpgradeMarksTheReferrerWithoutAQuery() {
        val store = installPlayStore("gclid=1")
        // A stored versionCode that differs from the current one counts as an upgrade.
        MMKVManager.versionCode = 9
        InstallReferrerManager.loadReferrer()
        // Asserted without waiting: on an upgrade the flag is set synchronously inside
        // loadReferrer.
        assertTrue(MMKVManager.isInstallReferrer)
        Screens.settle(1500)
        assertEquals(0, store.calls)
        // The upgrade keeps the stored 9; it does not write the current version.
        assertEquals(9, MMKVManager.versionCode)
    }

    @Test
    fun aLaterStartQueriesOnlyUntilAQuerySucceeded() {
        val store = installPlayStore("gclid=1")
        MMKVManager.versionCode = 1_000_000
        // Same version with a past success: loadReferrer must not query.
        MMKVManager.isInstallSuccess = true
        InstallReferrerManager.loadReferrer()
        Screens.settle(1500)
        assertEquals(0, store.calls)

        // Clearing isInstallSuccess alone makes the next start query again.
        MMKVManager.isInstallSuccess = false
        InstallReferrerManager.loadReferrer()
        assertTrue(Screens.settle(8000) { MMKVManager.isInstallReferrer })
        assertTrue(store.calls > 0)
    }

    @Test
    fun listenerAnswersByResponseCodeAndUploadsTheInstallOnce() {
        val answers = ArrayList<String?>()
        val client = InstallReferrerClient.newBuilder(app).build()
        val listener = ReferrerStateListener(client) { answers.add(it) }
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED)
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE)
        listener.onInstallReferrerServiceDisconnected()
        // FEATURE_NOT_SUPPORTED answers with a fixed non-null string, while SERVICE_UNAVAILABLE
        // and a disconnect answer null.
        assertEquals("sdfasdfsdafnot setdfnaslfjjnlfj", answers[0])
        assertNull(answers[1])
        assertNull(answers[2])

        installPlayStore("gclid=9")
        client.startConnection(listener)
        // Waits up to 2 s for at least a fourth answer from the real connection.
        Screens.settle(2000) { answers.size > 3 }
        // A second OK by hand reads the referrer again, which gives two gclid=9 answers.
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        assertEquals(listOf("gclid=9", "gclid=9"), answers.drop(3))
        // sanctity carries the install_version "1.0" from the stub.
        assertEquals("1.0", installUpload("gclid=9")!!.getString("sanctity"))
        // A second 2 s wait finds no further upload, so the two OK answers still upload once.
        assertNull(installUpload("gclid=9", 2000))
    }

    @Test
    fun anAddedPackageIsReported() {
        // A package: URI names the added package, which is logged with the package_added event.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")))
        // Runs the looper so the broadcast is delivered.
        Screens.idle()
        assertTrue(Screens.events().contains("package_added"))
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").any { it.msg.contains("com.example.added") })
    }
}
