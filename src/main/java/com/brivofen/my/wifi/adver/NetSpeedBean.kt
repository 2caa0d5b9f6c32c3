/*
 * Ping host, taken from system property ping.host if set, with a ping time that starts at -1.
 */
package com.brivofen.my.wifi.adver

import androidx.annotation.Keep

@Keep
data class NetSpeedBean(
    val id: Int,
    var ip: String = System.getProperty("ping.host", "www.google.com"),
    var pingTime: Float = -1f,
)
