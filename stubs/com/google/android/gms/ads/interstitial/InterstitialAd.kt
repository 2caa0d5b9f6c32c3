// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.StandInAds
import com.google.android.gms.ads.StandInFullScreenAd

class InterstitialAd private constructor(adUnitId: String) : StandInFullScreenAd(adUnitId) {
    fun show(activity: Activity) = StandInAds.showFullScreen(activity, callback, paidListener)

    companion object {
        // The context and AdRequest are ignored. The result depends only on
        // StandInAds.noFillUnits.
        @JvmStatic
        fun load(context: Context, adUnitId: String, adRequest: AdRequest, callback: InterstitialAdLoadCallback) =
            StandInAds.load(adUnitId, { InterstitialAd(adUnitId) }, callback::onAdLoaded, callback::onAdFailedToLoad)
    }
}

abstract class InterstitialAdLoadCallback : AdLoadCallback<InterstitialAd>()
