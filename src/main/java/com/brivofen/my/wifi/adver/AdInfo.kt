/*
 * Holds remote ad configuration: show and click limits, plus one mutable list of ad entries for
 * each screen or placement field.
 */
package com.brivofen.my.wifi.adver

import androidx.annotation.Keep

@Keep
data class AdInfo(
    val showLimit: Int,
    val clickLimit: Int,
    val loading: MutableList<BaseAd>,
    val wHome: MutableList<BaseAd>,
    val result: MutableList<BaseAd>,
    val password: MutableList<BaseAd>,
    val scan: MutableList<BaseAd>,
    val wLink: MutableList<BaseAd>,
    val vHome: MutableList<BaseAd>,
    val vResult: MutableList<BaseAd>,
    val vLink: MutableList<BaseAd>,
    val vIncentive: MutableList<BaseAd>,
)
