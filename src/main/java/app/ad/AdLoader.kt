/*
 * Wraps the Google Mobile Ads load calls for rewarded, interstitial and native ads in suspend
 * functions. Each one resumes with an AdBean (placement id, loaded ad, TbaUtils network IP) on
 * success, or null on failure or a missing id. preloadAll starts loadAdvert for nine placements.
 */
package app.ad

import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.adver.AdBean
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.adver.BaseAd
import com.brivofen.my.wifi.tba.TbaUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

object AdLoader {
    /**
     * A null or empty id returns null without sending any request.
     */
    suspend fun loadRewardedAd(ad: BaseAd): AdBean? {
        if (ad.id.isNullOrEmpty()) {
            return null
        }
        // Only one of the two callbacks fires, so the continuation is resumed once. No
        // cancellation handler is installed, so cancelling the coroutine does not stop the SDK
        // request.
        return suspendCancellableCoroutine<AdBean?> { continuation ->
            RewardedAd.load(App.instance, ad.id!!, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    continuation.resume(null)
                }

                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    // ad.id is non-empty here because of the check above.
                    continuation.resume(AdBean(ad.id, rewardedAd, TbaUtils.getNetworkIp()))
                }
            })
        }
    }

    suspend fun loadInterstitialAd(ad: BaseAd): AdBean? {
        if (ad.id.isNullOrEmpty()) {
            return null
        }
        return suspendCancellableCoroutine<AdBean?> { continuation ->
            InterstitialAd.load(App.instance, ad.id!!, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    continuation.resume(null)
                }

                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    super.onAdLoaded(interstitialAd)
                    continuation.resume(AdBean(ad.id, interstitialAd, TbaUtils.getNetworkIp()))
                }
            })
        }
    }

    suspend fun loadNativeAd(ad: BaseAd): AdBean? {
        if (ad.id.isNullOrEmpty()) {
            return null
        }
        return suspendCancellableCoroutine<AdBean?> { continuation ->
            com.google.android.gms.ads.AdLoader.Builder(App.instance, ad.id!!).forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(nativeAd: NativeAd) {
                    continuation.resume(AdBean(ad.id, nativeAd, TbaUtils.getNetworkIp()))
                }
            }).withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    // Native clicks are counted here through incrementClickCount, with none of the
                    // per-id dedup that recordClickId gives full-screen ads.
                    AdLimiter.incrementClickCount()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    super.onAdFailedToLoad(loadAdError)
                    // A failed native load resumes with null, the same as the full-screen loaders.
                    continuation.resume(null)
                }

            }).build().loadAd(AdRequest.Builder().build())
        }
    }

    /**
     * VINCENTIVE is not in the list, so this call starts no rewarded load.
     */
    fun preloadAll() {
        Advert.LOAGING.loadAdvert()
        Advert.WHOME.loadAdvert()
        Advert.SCAN.loadAdvert()
        Advert.RESULT.loadAdvert()
        Advert.PASSWORD.loadAdvert()
        Advert.WLINK.loadAdvert()
        Advert.VHOME.loadAdvert()
        Advert.VLINK.loadAdvert()
        Advert.VRSULT.loadAdvert()
    }
}
