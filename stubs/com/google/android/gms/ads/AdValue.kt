// Stand-in for Google Mobile Ads (not served here; an ad service): only the members this app calls.
package com.google.android.gms.ads

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long) {
    object PrecisionType {
        const val UNKNOWN = 0
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(adValue: AdValue)
}

fun interface OnUserEarnedRewardListener {
    fun onUserEarnedReward(rewardItem: com.google.android.gms.ads.rewarded.RewardItem)
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class ResponseInfo(val mediationAdapterClassName: String?)

class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int)

object MobileAds {
    /**
     * This always returns 22.0.0, a fixed value, unlike the real call, which reports the loaded
     * SDK's version.
     */
    @JvmStatic
    fun getVersion() = VersionInfo(22, 0, 0)
}
