/*
 * Shows a splash screen whose progress bar fills while the splash advert loads, then shows that
 * advert and either opens MainActivity or just closes. onResume starts a coroutine that runs the
 * bar from 0 to 60 and then on towards 100, and also waits for the advert to load. After that it
 * runs a short final stretch to 100. Reaching 100 triggers onProgressUpdate, which shows the
 * advert. The hotStart flag sits in the companion object, so every instance shares it.
 */
package com.brivofen.my.wifi.ui.splash

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.AdActivity
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.ActivityManager
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.ui.main.MainActivity
import com.wifi.Routher.safe.easy.R
import app.ad.AdDisplayer
import app.ad.AdLoader
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class SplashActivity : AppCompatActivity() {
    private var progressBar: ProgressBar? = null
    private var job: Job? = null
    private var animator: ValueAnimator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        initViews()
        checkStartState()
        doNothing()
    }

    private fun initViews() {
        ImmersionBar.with(this)
            .fullScreen(true)
            .statusBarDarkFont(true)
            .init()
        progressBar = findViewById(R.id.progressBar)
    }

    private fun checkStartState() {
        intent?.let {
            // A launch without the extra resets the shared flag to false, so only intents built by
            // launch count as hot.
            hotStart = it.getBooleanExtra("isHot", false)
        }
        if (!hotStart) {
            // On a cold start only, ads are preloaded and the locale country is stored once if
            // none is saved yet, for example "US" from an en_US default locale.
            AdLoader.preloadAll()
            val countryCode = MMKVManager.getCountry()
            if (countryCode.isNullOrEmpty()) {
                val countryISO = Locale.getDefault().country
                if (countryISO.isNullOrEmpty().not()) {
                    AnalyticsTracker.logEvent("qw")
                    MMKVManager.setCountry(
                        countryISO
                    )
                }
            }
        }
        // Logs one of two events for each creation, depending on whether the start is hot.
        AnalyticsTracker.logEvent(
            if (hotStart) "qr" else "qe"
        )
    }

    companion object {
        private var hotStart: Boolean = false
        /**
         * Starts from the application context, which needs FLAG_ACTIVITY_NEW_TASK; the isHot extra
         * makes checkStartState skip preloading and the country lookup.
         */
        fun launch(context: Context) {
            val intent = Intent(context, SplashActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                putExtra("isHot", true)
            }
            App.instance.startActivity(intent)
        }

        private fun ValueAnimator.onProgressUpdate(
            activity: SplashActivity,
        ) {
            activity.progressBar?.progress = animatedValue as Int
            // Every animation frame updates the bar, but only a frame at 100 goes on to the advert
            // step.
            if ((animatedValue as Int) < 100) return
            // When MainActivity is already on the stack, the splash only closes after the advert;
            // otherwise the advert callback opens MainActivity first.
            if (ActivityManager.hasActivityOf(MainActivity::class.java)) {
                val adIndex = ActivityManager.activityStack
                    .indexOfFirst { it.javaClass == AdActivity::class.java }
                // With an AdActivity at index 1 of the stack, the splash finishes without showing
                // the advert.
                if (adIndex != -1 && adIndex == 1) {
                    activity.finish()
                    return
                }
                AdDisplayer.showAd(
                    Advert.LOAGING,
                    activity,
                    null,
                    activity.lifecycle
                ) {
                    activity.finish()
                }
                return
            }
            AdDisplayer.showAd(Advert.LOAGING, activity, null, activity.lifecycle, {
                activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                    putExtra("hotSplash", false)
                })
                activity.finish()
            })
        }

        private fun SplashActivity.animateProgress(
            start: Int,
            end: Int,
            duration: Long
        ) {
            // Cancelling the old animator first leaves one animator driving the bar, so each new
            // phase takes over from the last.
            animator?.cancel()
            animator = null
            progressBar?.progress = start
            animator = ValueAnimator.ofInt(start, end)
                .setDuration(duration)
                .apply {
                    addUpdateListener { onProgressUpdate(this@animateProgress) }
                }
            animator?.start()
        }

        private fun startProgress(
            activity: SplashActivity,
            start: Int,
            end: Int,
            duration: Long
        ) = activity.animateProgress(
            start = start,
            end = end,
            duration = duration
        )

        private fun getProgressBar(activity: SplashActivity): ProgressBar? {
            return activity.progressBar
        }
    }

    private fun doNothing() {

    }

    override fun onDestroy() {
        super.onDestroy()
        animator?.cancel()
        animator = null
        job?.cancel()
    }

    override fun onPause() {
        super.onPause()
        // Pausing stops the sequence; onResume restarts it from 0.
        animator?.cancel()
        job?.cancel()
    }

    override fun onResume() {
        super.onResume()
        progressBar?.progress = 0
        job?.cancel()
        // coroutineScope returns only when all three children end. The startProgress calls return
        // as soon as their animators start, so it waits for the longer of the 2.5-second delay and
        // the advert load.
        job = lifecycleScope.launchWhenResumed {
            coroutineScope {
                // Start initial progress animation
                launch { startProgress(this@SplashActivity, 0, 60, 2500) }

                // Change animation to 60-100 after 2.5 seconds
                launch {
                    delay(2500)
                    startProgress(this@SplashActivity, 60, 100, 13000)
                }
                launch {
                    // Load splash ad and wait for it
                    Advert.LOAGING.loadAdvert()?.join()
                }
            }
            // If the advert is ready early, say with the bar at 65, the bar goes from 65 to 100 in
            // 1 second instead of finishing the 13-second phase.
            val current = getProgressBar(this@SplashActivity)?.progress ?: 0
            startProgress(this@SplashActivity, current, 100, 1000)
        }
    }

    /**
     * Back presses are ignored, so the user can't leave the splash before the sequence ends.
     */
    override fun onBackPressed() {
    }
}
