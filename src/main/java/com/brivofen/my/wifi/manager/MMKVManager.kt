package com.brivofen.my.wifi.manager

import com.brivofen.my.wifi.ui.wifi.RememberPasBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV

/**
 * The app's flags and counters in MMKV. The ad counters keep the key names that the other-version
 * ad classes read directly.
 */
object MMKVManager {
    /** A repeated click on one ad blocks every ad for 48 hours. */
    private const val CLICK_BLOCK_MILLIS = 48 * 60 * 60 * 1000L

    private val mmkv: MMKV
        get() = MMKV.defaultMMKV()

    var clickAdNumber: Int
        get() = mmkv.decodeInt("click_ad_number")
        set(value) {
            mmkv.encode("click_ad_number", value)
        }

    var showAdNumber: Int
        get() = mmkv.decodeInt("show_ad_number")
        set(value) {
            mmkv.encode("show_ad_number", value)
        }

    fun setClickDoubleLimit(time: Long) {
        mmkv.encode("click_double_limit", time)
    }

    /** False until 48 hours have passed since the last repeated click was stamped. */
    val isClickLimitExpired: Boolean
        get() = System.currentTimeMillis() - mmkv.decodeLong("click_double_limit") >= CLICK_BLOCK_MILLIS

    /** The version code saved at first install; 0 when none is saved yet. */
    var versionCode: Int
        get() = mmkv.decodeInt("version_code")
        set(value) {
            mmkv.encode("version_code", value)
        }

    var isReferred: Boolean
        get() = mmkv.decodeBool("is_referred")
        set(value) {
            mmkv.encode("is_referred", value)
        }

    var isInstallReferrer: Boolean
        get() = mmkv.decodeBool("is_install_referrer")
        set(value) {
            mmkv.encode("is_install_referrer", value)
        }

    /** True once a referrer query has answered. */
    var isInstallSuccess: Boolean
        get() = mmkv.decodeBool("is_install_success")
        set(value) {
            mmkv.encode("is_install_success", value)
        }

    val isUploadInstallTba: Boolean
        get() = mmkv.decodeBool("is_upload_install_tba")

    fun markUploadInstallTba() {
        mmkv.encode("is_upload_install_tba", true)
    }

    fun getInstallId(): String = mmkv.decodeString("install_id").orEmpty()

    fun setInstallId(installId: String) {
        mmkv.encode("install_id", installId)
    }

    fun getCountry(): String? = mmkv.decodeString("country")

    fun setCountry(country: String) {
        mmkv.encode("country", country)
    }

    private fun rememberedPasswords(): MutableList<RememberPasBean> {
        val json = mmkv.decodeString("remember_pas") ?: return mutableListOf()
        return Gson().fromJson(json, object : TypeToken<MutableList<RememberPasBean>>() {}.type)
    }

    fun getRememberedPassword(wifiName: String): String? =
        rememberedPasswords().firstOrNull { it.name == wifiName }?.pas

    /** Replaces the password kept for this network name. */
    fun saveRememberedPassword(wifiName: String, password: String) {
        val list = rememberedPasswords()
        list.removeAll { it.name == wifiName }
        list.add(RememberPasBean(wifiName, password))
        mmkv.encode("remember_pas", Gson().toJson(list))
    }
}
