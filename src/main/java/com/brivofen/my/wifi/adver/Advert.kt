/*
 * Each constant is one ad placement holding at most one loaded ad, shared by all callers because
 * enum constants are single instances. loadAdvert fetches the placement's ad list by constant
 * name, tries the ids in order on the main thread and caches the first success; hasCache expires
 * that ad and getCache hands it out.
 */
package com.brivofen.my.wifi.adver

import android.util.Log

import com.brivofen.my.wifi.manager.RemoteConfigManager

import app.ad.AdLimiter
import app.ad.AdLoader

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers

enum class Advert() {
    LOAGING,
    WHOME,
    RESULT,
    SCAN,
    WLINK,
    VLINK,
    VRSULT,
    VHOME,
    VINCENTIVE,
    PASSWORD,
    ;

    /**
     * Holds one loaded ad; getCache clears it, so each cached ad is handed out only once.
     */
    private var cache: AdBean? = null
    private var loadJob: Job? = null
    var showTime = 0L

    fun getCache(): AdBean? {
        if (!hasCache()) return null
        val value = cache
        cache = null
        return value
    }

    fun hasCache(): Boolean {
        if (cache != null) {
            val ad = cache!!
            // 3_000_000 ms is 50 minutes, so an ad created at t=0 is dropped by a check at
            // t=3_000_001.
            if (System.currentTimeMillis() - ad.createTime > 3_000_000) {
                cache = null
            }
        }
        return cache != null
    }

    fun loadAdvert(): Job? {
        val type = this@Advert.name
        val adList = RemoteConfigManager.loadAdsByType(type)
        if (adList.isNullOrEmpty()) {
            Log.e("Hellooo", "type-----$type adList isNullOrEmpty ----->")
            return null
        }
        if (AdLimiter.canShowAd()) {
            Log.e("Hellooo", "type-----$type limited, done")
            return null
        }
        // Returning the running job lets a second caller wait on the same load instead of starting
        // another.
        if (loadJob?.isActive == true) {
            Log.e("Hellooo", "type-----$type has last loading, done.")
            return loadJob
        }
        if (hasCache()) {
            Log.e("Hellooo", "type-----${type} has cache")
            return null
        }
        loadJob = CoroutineScope(Dispatchers.Main).launch {
            Log.e("Hellooo", "type--->$type----->start ids waterfall")
            var res: AdBean? = null
            // Waterfall: ids are tried in list order, and an unknown type gives null so the next
            // id is tried.
            for (it in adList) {
                Log.e("Hellooo", "type--->$type start load id: ${it.id}")
                res = when (it.type) {
                    "n" -> AdLoader.loadNativeAd(it)
                    "i" -> AdLoader.loadInterstitialAd(it)
                    "incentive" -> AdLoader.loadRewardedAd(it)
                    else -> null
                }
                if (res != null) break
                Log.e("Hellooo", "type--->$type failed load id: ${it.id}")
            }

            if (res != null) {
                Log.e("Hellooo", "type--->$type succeed load id: ${res!!.id}, result: ${res!!.ad.hashCode()}")
                cache = res
            }

            Log.e("Hellooo", "type--->$type end ids waterfall")
        }

        return loadJob!!
    }
}
