/*
 * Resumes the waiting coroutine with an AdBean wrapping the loaded native ad, the slot id and
 * TbaUtils.getNetworkIp(). Failures are resumed separately by NativeAdListener.
 */
package com.brivofen.my.wifi.adver

import com.google.android.gms.ads.nativead.NativeAd
import com.brivofen.my.wifi.tba.TbaUtils
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class NativeAdLoadedListener(
    private val callback: CancellableContinuation<AdBean?>,
    private val baseAd: BaseAd
) : NativeAd.OnNativeAdLoadedListener {

    override fun onNativeAdLoaded(ad: NativeAd) {
        callback.resume(
            AdBean(
                baseAd.id,
                ad,
                TbaUtils.getNetworkIp()
            )
        )
    }
}
