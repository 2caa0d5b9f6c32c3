package app.ad

import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.adver.AdBean
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.adver.BaseAd
import com.brivofen.my.wifi.tba.TbaUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import r2.d_2
import r2.e_2
import r2.j_2

object AdLoader {
    suspend fun loadRewardedAd(ad: BaseAd): AdBean? {
        // A null or empty ID returns null without any request, which is the same result as a
        // failed load.
        if (ad.id.isNullOrEmpty()) {
            return null
        }
        // Only the failure and success overrides resume the continuation. The coroutine stays
        // suspended until one of them fires or it is cancelled.
        return suspendCancellableCoroutine<AdBean?> { continuation ->
            g3.b_2.c(App.instance, ad.id!!, e_2.a_2().c(), object : g3.c_2() {
                override fun a(p: j_2) {
                    super.a(p)
                    "ad request error code--->${p.a()} msg--->${p.c()}"
                    continuation.resume(null)
                }

                override fun b(p: g3.b_2) {
                    continuation.resume(AdBean(ad.id, p, TbaUtils.getNetworkIp()))
                }
            })
        }
    }

    suspend fun loadInterstitialAd(ad: BaseAd): AdBean? {
        if (ad.id.isNullOrEmpty()) {
            return null
        }
        return suspendCancellableCoroutine<AdBean?> { continuation ->
            z2.a_2.c(App.instance, ad.id!!, e_2.a_2().c(), object : z2.b_2() {
                override fun a(p0: j_2) {
                    super.a(p0)
                    "ad request error code--->${p0.a()} msg--->${p0.c()}"
                    continuation.resume(null)
                }

                override fun b(p: z2.a_2) {
                    super.b(p)
                    continuation.resume(AdBean(ad.id, p, TbaUtils.getNetworkIp()))
                }
            })
        }
    }

    suspend fun loadNativeAd(ad: BaseAd): AdBean? {
        if (ad.id.isNullOrEmpty()) {
            return null
        }
        return suspendCancellableCoroutine<AdBean?> { continuation ->
            d_2.a_2(App.instance, ad.id!!).c(object : com.google.android.gms.ads.nativead.a_2.c_2 {
                override fun a(p0: com.google.android.gms.ads.nativead.a_2) {
                    continuation.resume(AdBean(ad.id, p0, TbaUtils.getNetworkIp()))
                }
            }).e(object : r2.b_2() {
                // Native clicks are counted here on every callback, so they bypass the ID check in
                // recordClickId.
                override fun c0() {
                    super.c0()
                    AdLimiter.incrementClickCount()
                }

                override fun g(p: j_2) {
                    super.g(p)
                    "ad request error code--->${p.a()} msg--->${p.c()}"
                    continuation.resume(null)
                }

            }).a().a(e_2.a_2().c())
        }
    }

    /**
     * VINCENTIVE is not in this list, and getAvailableAd reloads it only after a cache hit.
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
