/*
 * Shows a cached ad for an Advert placement, either full-screen (interstitial or rewarded) or
 * native, and reports each paid event to TbaManager. showAd is the entry point: it needs the
 * lifecycle to be at least RESUMED, then routes by placement to one of three show paths. Each path
 * checks MMKVManager.isClickLimitExpired and then getAvailableAd, which applies the AdLimiter
 * limits, takes the placement's cache and starts a reload. Full-screen paths reset AdLimiter's
 * click id before showing, record clicks per ad id, count a show, and call back when the ad closes
 * or fails. The native path inflates a small or big layout into the given container and binds the
 * ad's assets to its NativeAdView.
 */
package app.ad

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.util.AppUtils
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAdView
import com.brivofen.my.wifi.adver.AdBean
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.tba.TbaManager
import com.wifi.Routher.safe.easy.R

/**
 * 广告展示控制器
 * 负责根据广告类型（原生、插屏、激励）展示广告，并处理布局填充逻辑。
 */
object AdDisplayer {


    /**
     * Returns null when a limit applies, without touching the cache; otherwise returns whatever
     * ad.getCache() gives, and also is used only for the reload side effect.
     */
    private fun getAvailableAd(ad: Advert): AdBean? {
        // 检查频率限制
        // canShowAd returns true when a limit is reached or no advert config exists, so true means
        // skip.
        if (AdLimiter.canShowAd()) {
            return null
        }

        // 检查缓存是否存在
        return ad.getCache().also {
            if (it == null) {
                // 缓存为空时，只有原生广告类型在这里重新加载
                when (ad) {
                    // Other placements, including the interstitial and rewarded ones that showAd
                    // routes, are not reloaded on a cache miss here.
                    Advert.WHOME, Advert.PASSWORD, Advert.RESULT, Advert.VRSULT, Advert.VHOME -> ad.loadAdvert()
                    else -> {
                    }
                }
            } else {
                // 缓存存在，直接使用并触发下一次预加载
                ad.loadAdvert()
            }
        }
    }

    // ==========================================
    // 1. 激励视频 (Incentive / Rewarded)
    // ==========================================

    private fun showIncentiveAd(ad: Advert, context: FragmentActivity, back: (() -> Unit)?) {
        // While isClickLimitExpired is false, no ad is shown and back runs at once so the caller's
        // flow goes on.
        if (!MMKVManager.isClickLimitExpired) {
            back?.invoke()
            return
        }
        val adBean = getAvailableAd(ad)
        if (adBean == null) {
            back?.invoke()
            return
        }

        (adBean.ad as? RewardedAd)?.let { rewarded ->
            AdLimiter.resetClickId()
            // The paid listener is set before show so revenue for this impression reaches
            // onIncentivePaid.
            rewarded.setOnPaidEventListener { value ->
                onIncentivePaid(rewarded, ad, adBean, value)
            }
            // onAdClicked passes adBean.id to recordClickId. Because resetClickId ran just before,
            // the first click on this ad raises the click count, and a repeat click with the same
            // id only stores the double-click time.
            rewarded.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    AdLimiter.recordClickId(adBean.id)
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    // back runs only once the ad is closed or fails to show, not when show
                    // returns.
                    back?.invoke()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    back?.invoke()
                }
            })
            rewarded.show(context) { rewardItem ->
                onRewardEarned(rewardItem)
            }
            // The show count goes up right after show is called, even if
            // onAdFailedToShowFullScreenContent fires later.
            AdLimiter.incrementShowCount()
        } ?: run {
            // A cached object that is not a RewardedAd is not shown or counted, and back runs at
            // once.
            back?.invoke()
        }
    }

    // 上报广告收益
    private fun onIncentivePaid(
        ad: Any,
        advert: Advert,
        adBean: AdBean,
        value: AdValue
    ) {
        val rewarded = ad as RewardedAd
        // Inside apply, this is the mediation adapter class name; the ad unit id is taken from the
        // loaded ad object itself.
        rewarded.responseInfo.mediationAdapterClassName.apply {
            TbaManager.uploadAdvertEvent(value, this, advert, adBean, rewarded.adUnitId)
        }
    }

    // 获得奖励时不做额外处理
    private fun onRewardEarned(rewardItem: RewardItem) {
    }

    // ==========================================
    // 2. 插屏广告 (Interstitial)
    // ==========================================

    private fun showInterstitialAd(ad: Advert, context: FragmentActivity, back: (() -> Unit)?) {
        // Same gate, click and dismiss handling as the rewarded path, but show takes no reward
        // callback.
        if (!MMKVManager.isClickLimitExpired) {
            back?.invoke()
            return
        }
        val adBean = getAvailableAd(ad)
        if (adBean == null) {
            back?.invoke()
            return
        }

        (adBean.ad as? InterstitialAd)?.let { interstitial ->
            AdLimiter.resetClickId()
            interstitial.setOnPaidEventListener { value ->
                onInterstitialPaid(interstitial, ad, adBean, value)
            }

            interstitial.setFullScreenContentCallback(object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    AdLimiter.recordClickId(adBean.id)
                }

                override fun onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent()
                    back?.invoke()
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    super.onAdFailedToShowFullScreenContent(adError)
                    back?.invoke()
                }
            })

            interstitial.show(context)
            // As with rewarded ads, the show is counted as soon as show is called.
            AdLimiter.incrementShowCount()
        } ?: run {
            back?.invoke()
        }
    }

    // 上报广告收益
    private fun onInterstitialPaid(
        ad: Any,
        advert: Advert,
        adBean: AdBean,
        value: AdValue
    ) {
        val interstitial = ad as InterstitialAd
        interstitial.responseInfo.mediationAdapterClassName.apply {
            TbaManager.uploadAdvertEvent(value, this, advert, adBean, interstitial.adUnitId)
        }
    }


    // ==========================================
    // 3. 原生广告 (Native)
    // ==========================================

    private fun showNativeAd(
        ad: Advert,
        context: FragmentActivity,
        back: (() -> Unit)?,
        createContainer: FrameLayout?
    ) {
        if (!MMKVManager.isClickLimitExpired) {
            back?.invoke()
            return
        }
        val adBean = getAvailableAd(ad)
        if (adBean == null) {
            back?.invoke()
            return
        }

        val nativeAd = adBean.ad as? NativeAd
            ?: return

        nativeAd.setOnPaidEventListener { value -> onNativePaid(nativeAd, ad, adBean, value) }

        // The show time is stamped before the layout is chosen; showAd reads it to throttle repeat
        // native shows on this placement.
        ad.showTime = System.currentTimeMillis()

        // Small layout for the home and password placements, big layout for the result placements;
        // any other placement gets null, so nothing is inflated.
        val layoutId = when (ad) {
            // 小原生
            Advert.WHOME, Advert.PASSWORD, Advert.VHOME -> R.layout.layout_ad_small
            // 大原生
            Advert.RESULT, Advert.VRSULT -> R.layout.layout_ad_big
            else -> null
        }
        layoutId?.let { id ->
            if (createContainer != null && createContainer.visibility == View.GONE)
                createContainer.visibility = View.VISIBLE
            createContainer?.removeAllViews()
            val localInflater = context.layoutInflater
            // With attachToRoot true, inflate returns the container itself, or the new root when
            // the container is null, and the later lookups search from there.
            val inflate = localInflater.inflate(id, createContainer, true)

            val adView = inflate.findViewById<NativeAdView>(R.id.ad_view)
            // The password placement gets the f8f8f8 background and every other placement gets the
            // white one.
            adView.setBackgroundResource(if (ad == Advert.PASSWORD) R.drawable.bg_f8f8f8_r8 else R.drawable.bg_ffffff_r8)

            // The media view is registered with adView only when the ad has media content;
            // otherwise it is hidden with GONE.
            inflate.findViewById<MediaView>(R.id.media_view)?.also { mediaView ->
                val mediaContent = nativeAd.mediaContent
                if (mediaContent != null) {
                    mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                    mediaView.visibility = View.VISIBLE
                    mediaView.setMediaContent(mediaContent)
                    with(AppUtils) { mediaView.setRoundCorners(4f) }
                    adView.mediaView = mediaView
                } else {
                    mediaView.visibility = View.GONE
                }
            }
            inflate.findViewById<AppCompatImageView>(R.id.icon_view)?.let { iconView ->
                val icon = nativeAd.icon?.drawable
                if (icon != null) {
                    iconView.visibility = View.VISIBLE
                    iconView.setImageDrawable(icon)
                    with(AppUtils) { iconView.setRoundCorners(4f) }
                    adView.iconView = iconView
                } else
                    iconView.visibility = View.INVISIBLE
            }
            inflate.findViewById<AppCompatTextView>(R.id.headline_view)?.also { headlineView ->
                headlineView.text = nativeAd.headline
                adView.headlineView = headlineView
            }
            inflate.findViewById<AppCompatTextView>(R.id.body_view)?.also { bodyView ->
                bodyView.text = nativeAd.body
                adView.bodyView = bodyView
            }
            inflate.findViewById<AppCompatTextView>(R.id.cta_view)?.also { ctaView ->
                ctaView.text = nativeAd.callToAction ?: "Install"
                adView.callToActionView = ctaView
            }

            // setNativeAd comes last, after every asset view has been assigned to adView.
            adView.setNativeAd(nativeAd)
        }
    }

    private fun onNativePaid(
        ad: Any,
        advert: Advert,
        adBean: AdBean,
        value: AdValue
    ) {
        val nativeAd = ad as NativeAd
        // Native revenue passes adBean.id as the last argument, where full-screen ads pass the ad
        // object's own adUnitId.
        TbaManager.uploadAdvertEvent(value, nativeAd.responseInfo?.mediationAdapterClassName, advert, adBean, adBean.id)
    }

    // ==========================================
    // 统一入口
    // ==========================================

    /**
     * 展示广告入口
     * @param ivSpace 广告容器，仅在展示原生广告时使用
     */
    fun showAd(
        ad: Advert,
        context: FragmentActivity,
        ivSpace: FrameLayout?,
        lifecycle: Lifecycle,
        back: (() -> Unit)?
    ) {
        // Below RESUMED no ad is shown and back runs at once.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            back?.invoke()
            return
        }

        when (ad) {
            // 插屏
            Advert.LOAGING,
            Advert.SCAN,
            Advert.WLINK,
            Advert.VLINK -> showInterstitialAd(ad, context, back)

            // 原生
            Advert.WHOME,
            Advert.PASSWORD,
            Advert.RESULT,
            Advert.VRSULT,
            Advert.VHOME -> {
                // Native placements re-show only after 10500 ms have passed since showTime.
                // Example: shown at t=0, a call at t=10000 does nothing, and a call at t=10500
                // shows again. A throttled call does not invoke back.
                if (System.currentTimeMillis() - ad.showTime >= 10500) {
                    showNativeAd(ad, context, back, ivSpace)
                }
            }

            // 激励
            Advert.VINCENTIVE -> showIncentiveAd(ad, context, back)

            else -> {
            }
        }
    }
}
