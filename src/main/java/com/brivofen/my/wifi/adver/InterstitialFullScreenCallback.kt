/*
 * Calls the caller's onClose when a shown interstitial is dismissed or fails to show. It also
 * counts clicks in MMKV so that ShowAdvertHelper can enforce its limits.
 */
package com.brivofen.my.wifi.adver

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.brivofen.my.wifi.manager.RemoteConfigManager
import com.tencent.mmkv.MMKV

/**
 * Releases the caller on dismissal or a failed show and tracks clicks per shown interstitial.
 */
class InterstitialFullScreenCallback(
    private val onClose: (() -> Unit)?,
    private val adBean: AdBean
) : FullScreenContentCallback() {
    override fun onAdDismissedFullScreenContent() {
        onClose?.invoke()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        onClose?.invoke()
    }

    /**
     * The first click on a shown ad stores its id and increments click_ad_number. ShowAdvertHelper
     * resets adId to "-1" before each show, so only a later click with that same id reaches the
     * timestamp branch. That timestamp blocks every slot in ShowAdvertHelper.show for two days.
     */
    override fun onAdClicked() {
        val id = adBean.id
        if (id == LimitAdvertHelper.adId) {
            MMKV.defaultMMKV().encode("click_double_limit", System.currentTimeMillis())
        } else {
            LimitAdvertHelper.adId = id
            val clickLimit = MMKV.defaultMMKV().decodeInt("click_ad_number")
            MMKV.defaultMMKV().encode("click_ad_number",clickLimit+1)
            "current clickLimit value".plus(MMKV.defaultMMKV().decodeInt("click_ad_number"))
            "limited clickLimit value".plus(RemoteConfigManager.advertInfo?.clickLimit)
        }

    }

}
