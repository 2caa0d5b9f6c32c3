/*
 * Keeps the app's persistent flags, counters, ids and remembered Wi-Fi passwords in the default
 * MMKV store. The Int and Boolean properties delegate to small ReadWriteProperty classes that read
 * or write MMKV on every access, so nothing is cached in memory and each read sees the latest
 * write. Passwords are stored as one Gson-encoded JSON list under a single key, and each save
 * rewrites that list in full.
 */
package com.brivofen.my.wifi.manager

import com.brivofen.my.wifi.ui.wifi.RememberPasBean
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The app's flags and counters in MMKV. The ad counters keep the key names that the other-version
 * ad classes read directly.
 */
object MMKVManager {
    /** A repeated click on one ad blocks every ad for 48 hours. */
    private const val CLICK_BLOCK_MILLIS = 48 * 60 * 60 * 1000L

    private val mmkv: MMKV
        get() = MMKV.defaultMMKV()

    /** An Int kept in MMKV under [key]; 0 when unset. */
    private class IntValue(private val key: String) : ReadWriteProperty<Any, Int> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = mmkv.decodeInt(key)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Int) {
            mmkv.encode(key, value)
        }
    }

    /** A Boolean kept in MMKV under [key]; false when unset. */
    private class BoolValue(private val key: String) : ReadWriteProperty<Any, Boolean> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = mmkv.decodeBool(key)
        override fun setValue(thisRef: Any, property: KProperty<*>, value: Boolean) {
            mmkv.encode(key, value)
        }
    }

    var clickAdNumber by IntValue("click_ad_number")

    var showAdNumber by IntValue("show_ad_number")

    /**
     * Takes epoch milliseconds. Passing a time 48 hours or more in the past lifts the block at
     * once, as the ads test does.
     */
    fun setClickDoubleLimit(time: Long) {
        mmkv.encode("click_double_limit", time)
    }

    /** False until 48 hours have passed since the last repeated click was stamped. */
    val isClickLimitExpired: Boolean
        get() = System.currentTimeMillis() - mmkv.decodeLong("click_double_limit") >= CLICK_BLOCK_MILLIS

    /** The version code saved at first install; 0 when none is saved yet. */
    var versionCode by IntValue("version_code")

    var isReferred by BoolValue("is_referred")

    var isInstallReferrer by BoolValue("is_install_referrer")

    /** True once a referrer query has answered. */
    var isInstallSuccess by BoolValue("is_install_success")

    val isUploadInstallTba: Boolean
        get() = mmkv.decodeBool("is_upload_install_tba")

    /**
     * This is a one-way flag: nothing here clears it, so isUploadInstallTba stays true once set.
     */
    fun markUploadInstallTba() {
        mmkv.encode("is_upload_install_tba", true)
    }

    /**
     * Returns an empty string rather than null when no id is saved.
     */
    fun getInstallId(): String = mmkv.decodeString("install_id").orEmpty()

    fun setInstallId(installId: String) {
        mmkv.encode("install_id", installId)
    }

    fun getCountry(): String? = mmkv.decodeString("country")

    fun setCountry(country: String) {
        mmkv.encode("country", country)
    }

    private fun rememberedPasswords(): MutableList<RememberPasBean> {
        // When no list is saved, this returns a fresh empty list that callers may add to.
        val json = mmkv.decodeString("remember_pas") ?: return mutableListOf()
        return Gson().fromJson(json, object : TypeToken<MutableList<RememberPasBean>>() {}.type)
    }

    fun getRememberedPassword(wifiName: String): String? =
        rememberedPasswords().firstOrNull { it.name == wifiName }?.pas

    /** Replaces the password kept for this network name. */
    fun saveRememberedPassword(wifiName: String, password: String) {
        val list = rememberedPasswords()
        // Removing first keeps at most one entry per network name, so a re-save moves that network
        // to the end of the list with its new password.
        list.removeAll { it.name == wifiName }
        list.add(RememberPasBean(wifiName, password))
        mmkv.encode("remember_pas", Gson().toJson(list))
    }
}
