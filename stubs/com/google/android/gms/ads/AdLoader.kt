// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.nativead.NativeAd

class AdLoader private constructor(private val adUnitId: String, private val nativeListener: NativeAd.OnNativeAdLoadedListener?, private val adListener: AdListener?) {

    /**
     * The AdRequest is ignored. Success or no-fill depends only on StandInAds.noFillUnits.
     */
    fun loadAd(adRequest: AdRequest) {
        StandInAds.load(adUnitId, { NativeAd(adUnitId, adListener) }, {
            nativeListener?.onNativeAdLoaded(it)
            adListener?.onAdLoaded()
        }, { adListener?.onAdFailedToLoad(it) })
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener? = null

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeListener = listener }

        fun withAdListener(listener: AdListener) = apply { adListener = listener }

        fun build() = AdLoader(adUnitId, nativeListener, adListener)
    }
}
