/*
 * Wraps a loaded ad object with its id, ip and creation time.
 */
package com.brivofen.my.wifi.adver

import androidx.annotation.Keep

@Keep
data class AdBean(
    val id: String,
    val ad: Any,
    val ip: String
) {
    var createTime: Long = System.currentTimeMillis()
}
