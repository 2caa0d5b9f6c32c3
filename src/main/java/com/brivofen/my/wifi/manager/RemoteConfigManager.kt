/*
 * Reads config.json from the app's assets with Gson, fills the ad slots and the VPN server list,
 * and maps an Advert name to its list of ads. refreshConfig must run first; until then
 * loadAdsByType returns null and the server list is empty.
 */
package com.brivofen.my.wifi.manager

import androidx.annotation.Keep
import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.adver.AdInfo
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.adver.BaseAd
import com.brivofen.my.wifi.ui.vpn.ServerBean
import com.google.gson.Gson

/**
 * The ad configuration and the VPN servers, read from the config file the app ships in its assets.
 */
object RemoteConfigManager {
    private const val CONFIG_FILE = "config.json"

    @Keep
    private class Config(val ad: AdInfo?, val servers: List<ServerBean>?)

    var advertInfo: AdInfo? = null
        private set

    var vpnServerList: List<ServerBean> = emptyList()
        private set

    fun refreshConfig() {
        val text = App.instance.assets.open(CONFIG_FILE).bufferedReader().use { it.readText() }
        // Gson fills the private Config class by field name. When the servers key is missing,
        // orEmpty turns the null into an empty list.
        val config = Gson().fromJson(text, Config::class.java)
        advertInfo = config.ad
        vpnServerList = config.servers.orEmpty()
    }

    /** The ads of the slot named by an [Advert] constant, in waterfall order; null without config. */
    fun loadAdsByType(type: String): List<BaseAd>? {
        val info = advertInfo ?: return null
        // valueOf throws IllegalArgumentException for a name that is not an Advert constant, so
        // callers must pass an exact constant name.
        return when (Advert.valueOf(type)) {
            Advert.LOAGING -> info.loading
            Advert.WHOME -> info.wHome
            Advert.RESULT -> info.result
            Advert.SCAN -> info.scan
            Advert.WLINK -> info.wLink
            Advert.VLINK -> info.vLink
            Advert.VRSULT -> info.vResult
            Advert.VHOME -> info.vHome
            Advert.VINCENTIVE -> info.vIncentive
            Advert.PASSWORD -> info.password
        }
    }
}
