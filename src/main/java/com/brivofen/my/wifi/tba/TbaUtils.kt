/*
 * Gathers device and app facts for Tba reporting: device id, battery fraction, public IPv4
 * address, install and update times, advertising id, MCC/MNC and the Mobile Ads SDK version. init
 * creates a persistent install id, starts an IP lookup and launches the session upload. The IP is
 * cached in networkIp. A call to updateNetworkIp is skipped while updateIpFlag is set.
 */
package com.brivofen.my.wifi.tba

import android.os.BatteryManager
import android.provider.Settings
import android.telephony.TelephonyManager
import com.blankj.utilcode.util.EncryptUtils
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.manager.MMKVManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object TbaUtils {
    private var networkIp: String = ""
    private val updateIpFlag = AtomicBoolean(false)

    /**
     * When ANDROID_ID is null the stored install id is used instead, so init must have stored one
     * for a non-empty result.
     */
    fun getDeviceId(): String {
        val androidId = Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID)
            ?: MMKVManager.getInstallId()
        // This ANDROID_ID value is shared by many devices, so the install id is used instead
        return if ("9774d56d682e549c" == androidId) MMKVManager.getInstallId() else androidId
    }

    /**
     * Returns the charge as a fraction: capacity 85 gives 0.85, and without a BatteryManager the
     * 1f default gives 0.01.
     */
    fun getBatteryLevel(): Float {
        val batteryManager = App.instance.getSystemService(BatteryManager::class.java)
        val batLevel = batteryManager?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)?.toFloat() ?: 1f
        return batLevel / 100f
    }

    fun getNetworkIp(): String {
        if (networkIp.isEmpty()) {
            updateNetworkIp()
        }
        return networkIp
    }

    /**
     * firstInstallTime is in milliseconds, so dividing by 1000 gives whole epoch seconds.
     */
    fun getAppInstallTime(): Long = with(App.instance) {
        packageManager.getPackageInfo(packageName, 0).firstInstallTime / 1000
    }

    /**
     * Any failure reading the advertising id is printed and yields an empty string.
     */
    fun getUniqueId(): String = runCatching {
        AdvertisingIdClient.getAdvertisingIdInfo(App.instance).id
    }.getOrElse {
        it.printStackTrace()
        ""
    }

    fun getAppUpdateTime(): Long = with(App.instance) {
        packageManager.getPackageInfo(packageName, 0).lastUpdateTime / 1000
    }

    fun getMccMnc(): String {
        val telephonyManager = App.instance.getSystemService(TelephonyManager::class.java)

        val operator = telephonyManager.getNetworkOperator()
        // The first three digits are the MCC and the rest the MNC, and toInt drops leading zeros,
        // so "46001" becomes "4601". A short or non-numeric operator gives an empty string.
        return runCatching {
            val mcc = operator.substring(0, 3).toInt()
            val mnc = operator.substring(3).toInt()
            "$mcc$mnc"
        }.getOrDefault("")
    }

    fun init() {
        MMKVManager.also {
            // The install id is created once, as the MD5 hex of a random UUID, and reused after
            // that.
            if (it.getInstallId().isEmpty()) {
                val installId = EncryptUtils.encryptMD5ToString(UUID.randomUUID().toString())
                it.setInstallId(installId)
            }
        }
        updateNetworkIp()

        // The session upload is launched without waiting for the IP lookup started above.
        MainScope().launch {
            TbaManager.uploadSessionRequest()
        }
    }

    fun getVersionName(): String {
        return "${MobileAds.getVersion().majorVersion}.${MobileAds.getVersion().minorVersion}.${MobileAds.getVersion().microVersion}"
    }

    fun updateNetworkIp() {
        if (updateIpFlag.get()) {
            return
        }
        MainScope().launch {
            val ip = withContext(Dispatchers.IO) {
                // The flag stays set for the whole request. Because of that, getNetworkIp below
                // returns the cached value instead of starting another lookup.
                updateIpFlag.set(true)
                val okHttpClient = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()

                val request = Request.Builder()
                    .url(System.getProperty("ip.lookup.url", "https://ip.seeip.org/"))
                    .build()

                val response = runCatching {
                    FirebasePerfOkHttpClient.execute(okHttpClient.newCall(request))
                }.getOrNull()
                if (response != null && response.isSuccessful) {
                    // A body that breaks off while being read counts as failed.
                    runCatching { response.body?.string() }.getOrNull()?.also { ip ->
                        TbaManager.logMessage("获取IP成功 $ip")
                        return@withContext ip
                    }
                    // A successful response whose body is null or unreadable keeps the cached IP.
                    return@withContext getNetworkIp()
                }

                response?.close()
                TbaManager.logMessage("获取IP失败")
                return@withContext getNetworkIp()
            }
            val regex =
                "((25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))"
            if (!ip.isNullOrEmpty() && ip.matches(Regex(regex))) {
                networkIp = ip
            }
            // The flag is cleared after each completed lookup so a later call can start a new one.
            updateIpFlag.set(false)
        }
    }
}
