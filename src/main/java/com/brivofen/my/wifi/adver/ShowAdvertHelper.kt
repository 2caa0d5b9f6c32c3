/*
 * Decides whether an ad slot may show and displays it. LOADING, PASSWORD, BACK, PROTECT and
 * CONFIRM show native ads inflated into a container, while EXIT, CONNECTED, SPEEDTEST and BOOST
 * show full-screen interstitials. Before showing, show checks the lifecycle, a two-day block after
 * a repeated click, and (for native slots) a 10.5-second repeat guard. It then calls getAdvert,
 * which applies the remote click and show caps and takes the slot's cached ad. The MMKV keys
 * click_ad_number, show_ad_number and click_double_limit are shared with the ad callbacks.
 */
package com.brivofen.my.wifi.adver

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.brivofen.my.wifi.manager.RemoteConfigManager
import com.brivofen.my.wifi.utils.RadiusOutline
import com.tencent.mmkv.MMKV
import com.wifi.Routher.safe.easy.R

object ShowAdvertHelper {

    /**
     * Returns the slot's cached ad and clears the cache, so one ad is never handed out twice, then
     * starts a reload. It returns null without touching the cache when the limits are reached.
     */
    fun getAdvert(advert: Advert): AdBean? {
        "광고_getAdvert".plus(advert.name)
        // If remote advertInfo is missing, this returns null at once and triggers no load.
        val limitValue = RemoteConfigManager.advertInfo?.clickLimit ?: return null
        val showValue = RemoteConfigManager.advertInfo?.showLimit ?: return null
        val clickTrueValue = MMKV.defaultMMKV().decodeInt("click_ad_number")
        val showTrueValue = MMKV.defaultMMKV().decodeInt("show_ad_number")
        // Uses >=, so a clickLimit of 5 allows counts 0 to 4; at a count of 5 no ad is returned.
        if (clickTrueValue >= limitValue || showTrueValue >= showValue) return null
        return when {
            !advert.hasCache() -> null
            else -> {
                val cache = advert.cache
                advert.cache = null
                cache
            }
        }?.also {
            // Runs only when a cached ad was taken, refilling the slot for the next request.
            advert.loadAdvert()
        } ?: kotlin.run {
            "광고_loadAdvert".plus(advert.name)
            // On a cache miss only the native slots start a load here; interstitial slots just
            // return null.
            when (advert) {
                Advert.LOADING,
                Advert.PASSWORD,
                Advert.BACK,
                Advert.CONFIRM,
                Advert.PROTECT -> {
                    advert.loadAdvert()
                }
                else -> Unit
            }
            return null
        }
    }


    /**
     * Shows an ad for the slot or calls onClose. For native slots onClose is not called once an ad
     * is inflated, and for interstitials it is deferred to InterstitialFullScreenCallback.
     */
    fun show(
        advert: Advert,
        activity: FragmentActivity,
        container: FrameLayout?,
        lifecycle: Lifecycle,
        onClose: (() -> Unit)?
    ) {
        "lifecycle.currentState".plus(lifecycle.currentState)
        // For example, in the STARTED state the caller is released at once and nothing is shown.
        if (lifecycle.currentState < Lifecycle.State.RESUMED) {
            onClose?.invoke()
            return
        }
        when (advert) {
            Advert.LOADING,
            Advert.PASSWORD, Advert.BACK, Advert.PROTECT, Advert.CONFIRM -> {
                "광고_두개광고".plus(advert.name)
                // If the last native show for this slot was under 10.5 seconds ago, this returns
                // without calling onClose.
                if (System.currentTimeMillis() - advert.showTime < 10500) {
                    return
                }
                "광고_닫기기존".plus(advert.name)
                val clickLimitTime = MMKV.defaultMMKV().decodeLong("click_double_limit", 0)
                // Two days is 172,800,000 ms. A stored value of 0 (never set or already reset)
                // always yields true.
                val flag = System.currentTimeMillis() - clickLimitTime >= (2 * 24 * 60 * 60 * 1000)
                if (flag) {
                    // Clears the expired timestamp so later checks start from 0.
                    MMKV.defaultMMKV().encode("click_double_limit", 0)
                }
                if (flag) {
                    val bean = getAdvert(advert) ?: kotlin.run {
                        "광고_getAdvert_null".plus(advert.name)
                        onClose?.invoke()
                        return
                    }
                    // In a native slot, a bean holding any other ad type shows nothing and reaches
                    // the return below without calling onClose.
                    when (val ad = bean.ad) {
                        is NativeAd -> {
                            ad.setOnPaidEventListener(
                                PaidEventListener(
                                    ad,
                                    advert,
                                    bean,
                                    0
                                )
                            )
                            // Sets showTime before inflating, so the 10.5-second guard applies to
                            // this show.
                            advert.showTime = System.currentTimeMillis()
                            val resourceId = when (advert) {
                                Advert.LOADING -> R.layout.layout_ad_small
                                Advert.PASSWORD, Advert.BACK -> R.layout.layout_ad_big
                                Advert.PROTECT -> R.layout.layout_ad_small
                                Advert.CONFIRM -> R.layout.layout_ad_small
                                else -> null
                            } ?: return
                            container?.let {
                                // Removes the previous ad's views so ads do not stack in the
                                // container.
                                it.removeAllViews()
                                if (it.visibility == View.GONE) {
                                    it.visibility = View.VISIBLE
                                }
                            }

                            // With attachToRoot true, inflate returns the container itself, so the
                            // lookups below search the container. Both layouts must contain
                            // ad_view.
                            val view = activity.layoutInflater.inflate(
                                resourceId,
                                container,
                                true
                            )
                            val adView = view.findViewById<NativeAdView>(R.id.ad_view)
                            adView.setBackgroundResource(
                                if (advert == Advert.PASSWORD) R.drawable.bg_f8f8f8_r8
                                else R.drawable.bg_ffffff_r8
                            )

                            // The media view is registered with the NativeAdView only when content
                            // exists; otherwise it is hidden.
                            view.findViewById<MediaView>(R.id.media_view)?.let {
                                if (ad.mediaContent == null) {
                                    it.visibility = View.GONE
                                } else {
                                    it.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                                    it.visibility = View.VISIBLE
                                    it.setMediaContent(ad.mediaContent)
                                    it.outlineProvider = RadiusOutline(4f)
                                    it.clipToOutline = true
                                    adView.mediaView = it
                                }
                            }

                            view.findViewById<AppCompatImageView>(R.id.icon_view)?.let {
                                val drawable = ad.icon?.drawable
                                if (drawable == null) {
                                    // INVISIBLE keeps the icon's space in the layout.
                                    it.visibility = View.INVISIBLE
                                } else {
                                    it.visibility = View.VISIBLE
                                    it.setImageDrawable(drawable)
                                    it.outlineProvider = RadiusOutline(4f)
                                    it.clipToOutline = true
                                    adView.iconView = it
                                }
                            }

                            view.findViewById<AppCompatTextView>(R.id.headline_view)?.let {
                                it.text = ad.headline
                                adView.headlineView = it
                            }
                            view.findViewById<AppCompatTextView>(R.id.body_view)?.let {
                                it.text = ad.body
                                adView.bodyView = it
                            }
                            view.findViewById<AppCompatTextView>(R.id.cta_view)?.let {
                                // Shows "Install" when the ad provides no call to action.
                                it.text = ad.callToAction ?: "Install"
                                adView.callToActionView = it
                            }
                            // Called after every asset view has been assigned to adView.
                            adView.setNativeAd(ad)
                        }
                        else -> Unit
                    }
                    return
                }

                "광고_닫기쇼".plus(advert.name)
                // Reached only while the two-day block after a repeated click is active.
                onClose?.invoke()
            }

            // Interstitial slots have no 10.5-second repeat guard. A blocked or empty slot calls
            // onClose at once.
            Advert.EXIT, Advert.CONNECTED, Advert.SPEEDTEST, Advert.BOOST -> {
                val clickLimitTime = MMKV.defaultMMKV().decodeLong("click_double_limit", 0)
                val flag = System.currentTimeMillis() - clickLimitTime >= (2 * 24 * 60 * 60 * 1000)
                if (flag) {
                    MMKV.defaultMMKV().encode("click_double_limit", 0)
                }

                if (!flag) {
                    onClose?.invoke()
                    return
                }

                val bean = getAdvert(advert) ?: kotlin.run {
                    onClose?.invoke()
                    return
                }
                when (val ad = bean.ad) {
                    is InterstitialAd -> {
                        //클릭 제한용으로 -1로 초기화
                        LimitAdvertHelper.adId = "-1"
                        ad.onPaidEventListener =
                            PaidEventListener(ad, advert, bean, 1)
                        // onClose goes to the callback, so the caller resumes on dismissal or a
                        // failed show rather than right after show.
                        ad.fullScreenContentCallback =
                            InterstitialFullScreenCallback(
                                onClose, bean
                            )
                        ad.show(activity)
                        "광고_호출전면".plus(advert.name)
                        // Increments show_ad_number right after requesting the show, so an
                        // interstitial that then fails to show still counts toward showLimit.
                        val showLimit = MMKV.defaultMMKV().decodeInt("show_ad_number")
                        MMKV.defaultMMKV().encode("show_ad_number",showLimit+1)
                        "current showLimit value".plus(MMKV.defaultMMKV().decodeInt("show_ad_number"))
                        "limited showLimit value".plus(RemoteConfigManager.advertInfo?.showLimit)
                    }
                    else -> onClose?.invoke()
                }
            }
        }
    }
}
