// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
// How the stand-in answers: loads succeed on the main thread unless a test names the unit in
// noFillUnits; a full-screen show reports shown, one paid event and dismissed, in that order, or
// failed to show when its activity is finishing.
package com.google.android.gms.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper

/** What the stand-in's interstitial and rewarded ads share. */
abstract class StandInFullScreenAd(val adUnitId: String) {
    val responseInfo = ResponseInfo("stand-in")
    protected var callback: FullScreenContentCallback? = null
    protected var paidListener: OnPaidEventListener? = null

    fun setFullScreenContentCallback(callback: FullScreenContentCallback?) {
        this.callback = callback
    }

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }
}

object StandInAds {
    /** Unit ids that answer "no fill"; only tests add to it. */
    val noFillUnits = mutableSetOf<String>()

    private val main = Handler(Looper.getMainLooper())

    internal fun <T> load(adUnitId: String, make: () -> T, loaded: (T) -> Unit, failed: (LoadAdError) -> Unit) {
        main.post {
            if (adUnitId in noFillUnits) failed(LoadAdError(3, "No fill.")) else loaded(make())
        }
    }

    internal fun showFullScreen(activity: Activity, callback: FullScreenContentCallback?, paid: OnPaidEventListener?, reward: (() -> Unit)? = null) {
        main.post {
            if (activity.isFinishing) {
                callback?.onAdFailedToShowFullScreenContent(AdError(0, "The activity is finishing."))
                return@post
            }
            callback?.onAdShowedFullScreenContent()
            // Every show reports the same paid value, 1500 micros USD estimated, then dismisses at
            // once without any user action.
            paid?.onPaidEvent(AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1500))
            reward?.invoke()
            callback?.onAdDismissedFullScreenContent()
        }
    }
}
