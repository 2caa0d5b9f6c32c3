/*
 * Holds one VPN server's connection details and display fields, and is Serializable so it can be
 * passed as an Intent extra; icon() maps its code to a flag drawable.
 */
package com.brivofen.my.wifi.ui.vpn

import androidx.annotation.Keep
import com.wifi.Routher.safe.easy.R
import java.io.Serializable

@Keep
data class ServerBean(
    var code: String,
    var ip: String,
    var country: String,
    var city: String,
    var connectTime: Float = -1f,
    var password: String,
    var method: String,
    var port: Int
) : Serializable {
    /**
     * Any code not listed here falls back to ic_uk.
     */
    fun icon() = when (code) {
        "UK" -> R.drawable.ic_ukd
        "GB" -> R.drawable.ic_gb
        "AS" -> R.drawable.ic_as
        "CA" -> R.drawable.ic_ca
        "FR" -> R.drawable.ic_fr
        "JP" -> R.drawable.ic_jp
        "SG" -> R.drawable.ic_sa
        "US" -> R.drawable.ic_us
        "Smart Server" -> R.drawable.ic_st
        else -> R.drawable.ic_uk
    }
}
