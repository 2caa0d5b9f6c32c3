/*
 * Handles clicks and load failures for native ads; a successful load is resumed by
 * NativeAdLoadedListener. A click increments click_ad_number, the counter getAdvert compares with
 * clickLimit.
 */
package com.brivofen.my.wifi.adver

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.tencent.mmkv.MMKV
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class NativeAdListener(private val callback: CancellableContinuation<AdBean?>) : AdListener() {

    override fun onAdClicked() {
        val clickLimit = MMKV.defaultMMKV().decodeInt("click_ad_number")
        MMKV.defaultMMKV().encode("click_ad_number",clickLimit+1)
    }

    /**
     * A failed load resumes the coroutine with null.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        callback.resume(null)
    }

}
