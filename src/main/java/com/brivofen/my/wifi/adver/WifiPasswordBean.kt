/*
 * Holds a network name with its password, which can be reassigned.
 */
package com.brivofen.my.wifi.adver

import androidx.annotation.Keep

@Keep
data class WifiPasswordBean(
    val name: String,
    var password: String,
)
