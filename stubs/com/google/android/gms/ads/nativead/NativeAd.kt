// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
// A loaded native ad's texts are its unit id; it has no icon and no media.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * The callToAction, icon and mediaContent are always null here, whatever the ad unit serves.
 */
class NativeAd internal constructor(adUnitId: String, internal val adListener: AdListener?) {
    val headline: String = adUnitId
    val body: String = adUnitId
    val callToAction: String? = null
    val icon: Image? = null
    val mediaContent: MediaContent? = null
    val responseInfo = ResponseInfo("stand-in")
    internal var onPaidEventListener: OnPaidEventListener? = null

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        onPaidEventListener = listener
    }

    abstract class Image {
        abstract val drawable: Drawable?
    }

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}

interface MediaContent

/**
 * Both setters ignore their arguments, so this view never shows media, unlike the real MediaView.
 */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun setImageScaleType(scaleType: ImageView.ScaleType) {}
    fun setMediaContent(mediaContent: MediaContent) {}
}

/** Binding an ad counts as its impression (one paid event); its call-to-action reports clicks. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaView: MediaView? = null
    var iconView: View? = null
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null

    /**
     * Every bind fires the same 1500-micro USD estimate, and clicks reach only a callToActionView
     * assigned before this call.
     */
    fun setNativeAd(nativeAd: NativeAd) {
        callToActionView?.setOnClickListener { nativeAd.adListener?.onAdClicked() }
        nativeAd.onPaidEventListener?.onPaidEvent(AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1500))
    }
}
