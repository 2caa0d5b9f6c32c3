/*
 * Shared helpers for the Robolectric tests. They run the paused main looper, wait on conditions in
 * real time, pick request bodies off a MockWebServer, follow the intent one screen starts to the
 * next activity, and read texts, analytics events and pictures from screens. Most waits go through
 * settle, which alternates looper idling with real sleeps, so callers pass a real-time budget and
 * a condition. Started intents are taken from the starting activity's shadow, which hands each one
 * out once.
 */
package com.brivofen.my.wifi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.brivofen.my.wifi.ui.main.MainActivity
import com.brivofen.my.wifi.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/** Test helpers: drive the main looper, follow started activities, read and save screens. */
object Screens {
    /**
     * Casts the current Robolectric application to the app's App class; it fails if the test runs
     * with another application.
     */
    val app: App get() = RuntimeEnvironment.getApplication() as App

    fun idle(millis: Long = 0) {
        // idleFor advances the looper's clock by millis and runs the tasks due by then. The idle
        // that follows runs whatever is due now, so a call with 0 still drains pending work.
        if (millis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs main-looper work while real time passes too: delays inside launchWhenX blocks run on
     * kotlinx's own timer thread, in real time. Returns once [done] holds or [millis] have passed.
     */
    fun settle(millis: Long, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            // Each round advances the looper 50 ms, checks done, then sleeps 50 ms of real time,
            // so a 1000 ms budget gives about ten checks.
            idle(50)
            if (done()) return true
            Thread.sleep(50)
        }
        idle()
        // After the deadline, one last idle and check decide the result. With the default done the
        // result is always false, and callers use the call only to wait.
        return done()
    }

    /** The next body posted to [server] that [match] accepts, while the main looper runs. */
    fun posted(server: okhttp3.mockwebserver.MockWebServer, millis: Long = 10_000, match: (String) -> Boolean): String? {
        var found: String? = null
        settle(millis) {
            // Each check waits up to 10 ms for one request. A body that does not match is read and
            // dropped, so a later call never sees it.
            server.takeRequest(10, java.util.concurrent.TimeUnit.MILLISECONDS)?.body?.readUtf8()?.let { if (match(it)) found = it }
            found != null
        }
        return found
    }

    /** The intent Android's launcher sends. */
    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts the app as the launcher does and follows the splash to MainActivity. */
    fun startToMain(): Pair<ActivityController<SplashActivity>, ActivityController<MainActivity>> {
        val launch = launcherIntent()
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
        // Waits up to 10 s of real time for the splash to start its next screen.
        settle(10_000) { shadowOf(splash.get()).peekNextStartedActivity() != null }
        val next = shadowOf(splash.get()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next?.component?.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        // The splash is taken through pause, stop and destroy after MainActivity is built, then
        // 500 ms of looper time runs.
        splash.pause().stop().destroy()
        idle(500)
        return splash to main
    }

    /** Builds and resumes the activity that [from] started last. */
    inline fun <reified T : Activity> follow(from: Activity): ActivityController<T> {
        val next = shadowOf(from).nextStartedActivity
        // Fails the test unless the intent targets T.
        assertEquals(T::class.java.name, next?.component?.className)
        return Robolectric.buildActivity(T::class.java, next).setup()
    }

    /** The analytics events logged so far (the Firebase stand-in writes them to the log). */
    fun events(): List<String> = org.robolectric.shadows.ShadowLog.getLogsForTag("FirebaseAnalytics")
        .map { it.msg }.filter { it.startsWith("event ") }.map { it.split(" ")[1] }

    /** Measures and lays out [view] at phone size, so a list builds its rows. */
    fun layOut(view: View) {
        // Exact 1080×1920 specs, so the view and a RecyclerView inside it get a phone-sized area
        // to fill with rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // An invisible view hides its whole subtree, so its texts are skipped.
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun savePng(activity: Activity, name: String): File {
        val root = activity.window.decorView
        // createBitmap rejects a zero width or height, which a screen that was never laid out
        // would give; hence the floor of 1.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        // The path is relative to the working directory of the test run.
        val out = File("target/screens/$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
