/*
 * Tests how analytics events reach the server. Payloads go as JSON to a MockWebServer set as
 * tba.url. Failed uploads are kept as rows in the DAO from TbaDatabaseManager, and UploadWorker or
 * TbaManager.uploadFailRequest resend them. The dispatcher answers /ip with ipAnswer, optionally
 * breaking the connection, and every other path with status. The tests change these fields while
 * the app's threads read them. stopServer resets both URL properties, so a later test cannot reach
 * a stopped server.
 */
package com.brivofen.my.wifi

import androidx.fragment.app.FragmentActivity
import app.ad.AdDisplayer
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.manager.RemoteConfigManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.brivofen.my.wifi.tba.TbaManager
import com.brivofen.my.wifi.tba.work.UploadWorker
import java.util.UUID
import java.util.concurrent.Executors
import com.brivofen.my.wifi.tba.TbaUtils
import com.brivofen.my.wifi.tba.db.TbaDatabaseManager
import com.brivofen.my.wifi.tba.db.TbaEntity
import com.brivofen.my.wifi.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class TbaTest : AppTest() {
    private val server = MockWebServer()
    private val dao get() = TbaDatabaseManager.instance.getTbaDao()

    /** The session upload of the app start fails (its host is closed) and is stored after its retry. */
    @Before
    fun startServer() {
        // Waits up to 8 s for the app start's stored row before the server comes up. A null count
        // is taken as 0.
        Screens.settle(8000) { runBlocking { dao.count() ?: 0 } > 0 }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                if (request.path == "/ip") MockResponse().setBody(ipAnswer).also { ipRequests++; if (ipDrops) it.socketPolicy = SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY } else MockResponse().setResponseCode(status)
        }
        server.start()
        System.setProperty("tba.url", server.url("/tba").toString())
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.setProperty("tba.url", "http://127.0.0.1:9/tba")
        System.setProperty("ip.lookup.url", "http://127.0.0.1:9/ip")
    }

    /** The answer the server gives every upload. */
    @Volatile private var status = 200
    /**
     * The text the /ip path returns.
     */
    @Volatile private var ipAnswer = ""
    @Volatile private var ipRequests = 0
    /**
     * When true, the /ip answer breaks off during its body.
     */
    @Volatile private var ipDrops = false

    /** The next posted payload whose event name is [name]. */
    private fun posted(name: String) = JSONObject(Screens.posted(server, 15_000) {
        // Only object bodies are parsed. Batches start with "[" and are consumed by this search
        // without matching.
        it.startsWith("{") && JSONObject(it).optString("sherwin") == name
    }!!)

    private fun storedEvents() = runBlocking { dao.getEvents(100, 0) }.map { it.params.optString("sherwin") }

    @Test
    fun aScreenEventReachesTheServerAsJson() {
        // Starting MainActivity logs the qt event that the assertions read.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val json = posted("qt")
        assertEquals(Screens.app.packageName, json.getString("house"))
        assertEquals("android", json.getString("only"))
        assertTrue(json.getString("toot").isNotEmpty())
        // These keys are checked for presence only, not for values.
        assertTrue(json.has("queer") && json.has("shrunken") && json.has("garland"))
    }

    @Test
    fun aShownAdsPaidEventIsUploadedAsRevenue() {
        Advert.VLINK.loadAdvert()
        // Runs the looper so the VLINK load finishes before the ad is shown.
        Screens.idle()
        val screen = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        AdDisplayer.showAd(Advert.VLINK, screen, null, screen.lifecycle) {}
        val json = posted("maria")
        assertEquals("VLINK", json.getString("finial"))
        assertEquals("InterstitialAd", json.getString("autistic"))
        assertEquals(1500, json.getLong("hangout"))
        assertEquals("ESTIMATED", json.getString("doormen"))
        // gibbs must be the id of the single VLINK unit in the remote advert config.
        assertEquals(RemoteConfigManager.advertInfo!!.vLink.single().id, json.getString("gibbs"))
    }

    @Test
    fun aFailedUploadIsRetriedOnceThenStored() {
        // Every upload now fails with 500.
        status = 500
        AnalyticsTracker.logEventWithBundle("retry_me", android.os.Bundle().apply { putString("wi", "x") })
        val first = posted("retry_me")
        assertEquals("x", first.getJSONObject("retry_me").getString("wi"))
        // The second post with the same name is the single retry; only after it does the row
        // appear in storage.
        posted("retry_me")
        assertTrue(Screens.settle(5000) { "retry_me" in storedEvents() })
        // The stored row's logId equals the toot of the first post, so a resend keeps the event's
        // id.
        assertEquals(first.getString("toot"), runBlocking { dao.getEvents(100, 0) }.first { it.params.optString("sherwin") == "retry_me" }.logId)
    }

    @Test
    fun theUploadWorkReSendsStoredRowsInPagesAndDeletesThem() {
        runBlocking {
            dao.deleteEvents(dao.getEvents(100, 0).toTypedArray())
            // Starts from an empty table with 35 rows, id-0 to id-34.
            dao.addEvent(Array(35) { TbaEntity("id-$it", JSONObject().put("sherwin", "stored").put("toot", "id-$it")) })
        }
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker().doWork() })
        val sizes = (1..2).map { JSONArray(Screens.posted(server) { body -> body.startsWith("[") }!!) }
        // The worker sends pages of at most 30 rows: the 35 rows go as 30, then 5.
        assertEquals(listOf(30, 5), sizes.map { it.length() })
        // Each resent item carries a stretch key that the stored rows did not have.
        assertTrue(sizes[0].getJSONObject(0).has("stretch"))
        // After the server's 200 answers every row is deleted.
        assertEquals(0, runBlocking { dao.count() })
    }

    /** The worker TbaInitTask schedules, as WorkManager would build it. */
    private fun worker(): UploadWorker {
        val executor = Executors.newSingleThreadExecutor()
        // Runs the worker on one thread. The progress and foreground updaters return futures that
        // never complete.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 1, 0,
            executor, WorkManagerTaskExecutor(executor), WorkerFactory.getDefaultWorkerFactory(), { _, _, _ -> SettableFuture.create() }, { _, _, _ -> SettableFuture.create() })
        return UploadWorker(Screens.app, params)
    }

    @Test
    fun aRejectedPageStaysStored() {
        runBlocking { dao.addEvent(arrayOf(TbaEntity("kept", JSONObject().put("sherwin", "stored").put("toot", "kept")))) }
        status = 503
        // A 503 answer must leave the row in place.
        runBlocking { TbaManager.uploadFailRequest() }
        assertTrue(runBlocking { dao.getEvents(100, 0) }.any { it.logId == "kept" })
    }

    @Test
    fun onlyAValidIpv4AnswerIsKept() {
        System.setProperty("ip.lookup.url", server.url("/ip").toString())
        ipAnswer = "10.1.2.3"
        // an update still running from the app start makes a new one return at once: ask until it runs
        assertTrue(Screens.settle(5000) { TbaUtils.updateNetworkIp(); TbaUtils.getNetworkIp() == "10.1.2.3" })
        // 300 is not a valid octet, so this answer must not replace the stored IP.
        ipAnswer = "300.1.2.3"
        val asked = ipRequests
        assertTrue(Screens.settle(5000) { TbaUtils.updateNetworkIp(); ipRequests > asked })
        // The extra 300 ms lets a wrong update land before the IP is read.
        Screens.settle(300)
        assertEquals("10.1.2.3", TbaUtils.getNetworkIp())

        // an answer that breaks off keeps the IP, and the next update still runs
        ipDrops = true
        val dropped = ipRequests
        // The cut-off request is counted, but the IP is still kept.
        assertTrue(Screens.settle(5000) { TbaUtils.updateNetworkIp(); ipRequests > dropped })
        Screens.settle(300)
        ipDrops = false
        ipAnswer = "10.4.5.6"
        // The next update after the broken one still runs and stores 10.4.5.6.
        assertTrue(Screens.settle(5000) { TbaUtils.updateNetworkIp(); TbaUtils.getNetworkIp() == "10.4.5.6" })
    }

    @Test
    fun daoRoundTrip() = runBlocking {
        dao.deleteEvents(dao.getEvents(100, 0).toTypedArray())
        dao.addEvent(arrayOf(TbaEntity("a", JSONObject().put("k", 1)), TbaEntity("b", JSONObject().put("k", 2))))
        // A second add with id a replaces the row: the count stays 2 and k reads 3.
        dao.addEvent(arrayOf(TbaEntity("a", JSONObject().put("k", 3))))
        assertEquals(2, dao.count())
        val rows = dao.getEvents(10, 0).associate { it.logId to it.params.getInt("k") }
        assertEquals(mapOf("a" to 3, "b" to 2), rows)
        assertEquals(1, dao.getEvents(1, 1).size)
        // An entity with only the logId set deletes the row, so deletion matches on logId.
        dao.deleteEvents(arrayOf(TbaEntity("a")))
        assertEquals(listOf("b"), dao.getEvents(10, 0).map { it.logId })
    }
}
