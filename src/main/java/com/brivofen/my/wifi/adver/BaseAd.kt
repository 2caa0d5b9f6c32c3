package com.brivofen.my.wifi.adver

import androidx.annotation.Keep

@Keep
data class BaseAd(
    val id: String,
    val priority: Int,
    val type: String, // Ad type: n, i, incentive
    val platform: String,
) {

}
