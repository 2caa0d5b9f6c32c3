/*
 * Bridges an interstitial load to a suspended coroutine. On success the continuation resumes with
 * an AdBean holding the slot id, the loaded ad and TbaUtils.getNetworkIp(). On failure it resumes
 * with null, which callers treat as no ad.
 */
package com.brivofen.my.wifi.adver

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.brivofen.my.wifi.tba.TbaUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class InterstitialLoadCallback(
    private val continuation: CancellableContinuation<AdBean?>,
    private val baseAd: BaseAd
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        continuation.resume(
            AdBean(
                baseAd.id,
                ad,
                TbaUtils.getNetworkIp()
            )
        )
    }

    /**
     * Resumes with null instead of throwing, so the waiting coroutine continues with no ad.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        continuation.resume(null)
    }
}
