/*
 * Builds JSON reports for sessions, installs, ad revenue and named events, and posts them over
 * OkHttp to one endpoint. Every report starts from buildCommonParams. upload nests the caller's
 * fields under one key, while uploadTopJson writes them into the top-level object. Both launch on
 * this object's own scope. A failed post gets one delayed retry, and if that also fails the whole
 * JSON is stored through TbaDatabaseManager, keyed by its toot value. uploadFailRequest later
 * reads those rows back in pages, posts each page as one JSON array, and deletes the rows once the
 * server accepts them.
 */
package com.brivofen.my.wifi.tba

import android.os.Build
import android.os.Bundle
import android.webkit.WebSettings
import androidx.work.ListenableWorker
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.adver.AdBean
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.tba.db.TbaDatabaseManager
import com.brivofen.my.wifi.tba.db.TbaEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext

/**
 * The object is its own CoroutineScope, so every bare launch below runs in scope's context.
 */
object TbaManager : CoroutineScope {

    /**
     * MainScope starts each block on the main thread under a supervisor job, so one failed launch
     * does not cancel the others; network and database steps switch to Dispatchers.IO themselves.
     */
    private val scope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * One lazily built client is shared by every request, with 60-second connect and read
     * timeouts.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS)
            .build()
    }


    /**
     * 会话请求
     */
    fun uploadSessionRequest() {
        upload("Session", "seaport") {

        }
    }


    /**
     * 上传安装上报
     */
    fun uploadInstallEvent(refer: ReferrerDetails) {
        // The block runs inside the launched coroutine before any request; an exception thrown
        // while gathering these fields ends it before tryRequest, so nothing is sent or stored.
        upload("安装", "tic") {

            it.putOpt("drill", "build/" + Build.ID)

            it.putOpt("geranium", refer.installReferrer)
            it.putOpt("sanctity", refer.installVersion)

            it.putOpt("cambodia", WebSettings.getDefaultUserAgent(App.instance))

            // Only the blocking advertising-ID lookup moves to IO; the coroutine suspends until
            // the limit-ad-tracking flag returns.
            it.putOpt("enquire", withContext(Dispatchers.IO) {
                AdvertisingIdClient.getAdvertisingIdInfo(App.instance).isLimitAdTrackingEnabled
            })

            it.putOpt("detain", refer.referrerClickTimestampSeconds)

            it.putOpt("tasting", refer.installBeginTimestampSeconds)
            it.putOpt("wastrel", refer.referrerClickTimestampServerSeconds)
            it.putOpt("ar", refer.installBeginTimestampServerSeconds)


            it.putOpt("pip", TbaUtils.getAppInstallTime())
            it.putOpt("finnish", TbaUtils.getAppUpdateTime())
            it.putOpt("restful", refer.googlePlayInstantParam)

        }
    }


    /**
     * 广告事件上报
     */
    fun uploadAdvertEvent(
        adValue: AdValue,
        adapterClassName: String?,
        advert: Advert,
        ad: AdBean,
        realId: String
    ) {
        uploadTopJson("广告 $realId") {

            it.putOpt("sherwin", "maria")
            // valueMicros is revenue in millionths of the currency unit, so 1500 means 0.0015.
            it.putOpt("hangout", adValue.valueMicros)
            it.putOpt("knudsen", "USD")
            it.putOpt("maddox", adapterClassName)
            it.putOpt("cart", "admob")

            it.putOpt("gibbs", ad.id)
            it.putOpt("finial", advert.name)

            it.putOpt("appleby", realId)
            // Ads of type InterstitialAd are labelled InterstitialAd, and every other type NativeAd.
            it.putOpt("autistic", if (ad.ad is InterstitialAd) "InterstitialAd" else "NativeAd")
            it.putOpt("doormen", getPrecisionType(adValue.precisionType))
            it.putOpt("majorca", ad.ip)
            it.putOpt("stretch", TbaUtils.getNetworkIp())
            it.putOpt("whiff", TbaUtils.getVersionName())

        }
    }

    /**
     * Any value other than the three known precision constants maps to "UNKNOWN".
     */
    private fun getPrecisionType(type: Int): String {
        return when (type) {

            AdValue.PrecisionType.ESTIMATED -> "ESTIMATED"
            AdValue.PrecisionType.PUBLISHER_PROVIDED -> "PUBLISHER_PROVIDED"
            AdValue.PrecisionType.PRECISE -> "PRECISE"
            else -> {
                "UNKNOWN"
            }
        }
    }

    /**
     * buildCommonParams always sets toot to a fresh UUID, so getString finds it for payloads built
     * here and each stored report gets its own key.
     */
    private suspend fun saveTbaEntity(param: JSONObject) {
        TbaDatabaseManager.instance.getTbaDao().addEvent(arrayOf(
            TbaEntity(
                param.getString("toot"),
                param
            ))
        )
    }

    /**
     * 打点事件上报
     */
    fun uploadEventRequest(name: String, bundle: Bundle) {
        var paramText = ""
        if (bundle.isEmpty.not()) {
            // Shown only in the log tag, e.g. " param = [a=1,, b=2,]".
            paramText = " param = ${bundle.keySet().map { "$it=${bundle.get(it)}," }}"
        }

        uploadTopJson("打点 $name$paramText") {

            it.putOpt("sherwin", name)
            // Bundle values go under a nested object named after the event, so event "open" with
            // a=1 yields "open": {"a": 1} beside "sherwin": "open".
            if (bundle.isEmpty.not()) {
                val data = JSONObject()
                for (k in bundle.keySet()) {
                    data.putOpt(k, bundle.get(k))
                }
                it.putOpt(name, data)
            }
        }
    }

    /**
     * 上传失败数据
     */
    suspend fun uploadFailRequest() {
        withContext(Dispatchers.IO) {

            val dao = TbaDatabaseManager.instance.getTbaDao()

            val pageSize = 30
            val count = dao.count() ?: 0

            // The divisor is pageSize + 1, so 100 rows give 100 / 31 + 1 = 4 pages, and 0 rows
            // still give one pass.
            val pageCount = maxOf(1, count.toInt() / (pageSize + 1) + 1)

            // May go negative after deletions; the query offset is clamped at 0
            var offset = 0

            // offset tracks where unsent rows begin: a deleted page shifts later rows down, and a
            // failed page is stepped over.
            for (page in 0 until pageCount) {

                val res = dao.getEvents(pageSize, maxOf(0, offset))
                // The returned value only exits withContext; the caller does not receive it.
                if (res.isEmpty()) {
                    return@withContext ListenableWorker.Result.success()
                }

                logMessage("开始上传失败数据")

                var error = false

                val params = res
                    .map {

                        // Payloads stored without this field get the current IP filled in before
                        // resending.
                        val storedIp = it.params.optString("stretch")
                        if (storedIp.isNullOrEmpty()) {
                            it.params.putOpt("stretch", TbaUtils.getNetworkIp())
                        }
                        it.params
                    }

                // The whole page is one JSON array body; only a thrown exception sets error, so a
                // non-success response leaves offset unchanged and the rows stay.
                val response: Response? = try {
                    doRequest(
                        JSONArray(params).toString().toRequestBody()
                    )
                } catch (e: Throwable) {
                    error = true
                    null
                }

                if (response?.isSuccessful == true) {
                    logMessage("上传成功，删除${res.size}条缓存数据")

                    // For example, offset 0 becomes -30 here, and the clamp turns it back into 0,
                    // which is the new first row after deletion.
                    offset -= pageSize
                    dao.deleteEvents(res.toTypedArray())
                }
                response?.close()

                // Stepping forward a page stops the next read from fetching the rows that just
                // failed.
                if (error) {
                    offset += pageSize
                }
            }
        }
    }

    /**
     * Common fields form the top level and the block's fields sit under key; tryRequest handles
     * failure.
     */
    private fun upload(tag: String, key: String, block: suspend (JSONObject) -> Unit) {
        launch {

            val jsonObject = buildCommonParams()
            val data = JSONObject()
            block.invoke(data)
            jsonObject.putOpt(key, data)
            tryRequest(tag, jsonObject)
        }
    }

    /**
     * The block writes into the common object itself, so its keys replace common keys of the same
     * name.
     */
    private fun uploadTopJson(tag: String, block: suspend (JSONObject) -> Unit) {
        launch {
            val param = buildCommonParams()
            block.invoke(param)
            tryRequest(tag, param)
        }
    }


    /**
     * A thrown exception and a non-success response both lead to retry; only success ends without
     * one.
     */
    private suspend fun tryRequest(tag: String, param: JSONObject) {
        withContext(Dispatchers.IO) {
            val logText = StringBuilder()
            logText.append("$tag --------> 开始上报").append("\n")
            val response: Response
            try {
                response = doRequest(param.toString().toRequestBody())
            } catch (e: Throwable) {
                logText.append(e.message)
                    .append("\n")
                    .append("$tag --------> 上报失败 ")
                logMessage(logText.toString())

                retry(tag, param)
                return@withContext
            }
            if (response.isSuccessful) {
                logText.append("$tag --------> 上报成功 ").append("\n")
                logMessage(logText.toString())
                response.close()
                return@withContext
            }
            logText.append("$tag --------> 上报失败 ")
                .append("\n")
            logMessage(logText.toString())
            // This response stays open through the retry delay and is closed only after retry
            // returns.
            retry(tag, param)
            response.close()
        }
    }

    /**
     * One second attempt after 3000 ms; if it fails, the payload is saved unchanged with its
     * original toot and timestamp for uploadFailRequest.
     */
    private suspend fun retry(tag: String, param: JSONObject) {
        withContext(Dispatchers.IO) {
            delay(3000)
            val logText = StringBuilder()
            logText.append("$tag --------> 开始重试").append("\n")
            val response: Response
            try {
                response = doRequest(param.toString().toRequestBody())
            } catch (e: Throwable) {
                logText
                    .append(e.message)
                    .append("\n")
                    .append("$tag --------> 重试失败, 插入数据库")
                logMessage(logText.toString())
                saveTbaEntity(param)
                return@withContext
            }
            if (!response.isSuccessful) {
                logText
                    .append("$tag --------> 重试失败, 插入数据库")
                logMessage(logText.toString())
                response.close()
                saveTbaEntity(param)
                return@withContext
            }
            logText.append("$tag --------> 重试成功 ")
            logMessage(logText.toString())
            response.close()
        }
    }

    private suspend fun buildCommonParams() = withContext(Dispatchers.IO) {
        val commonParam = JSONObject()
        commonParam.putOpt("falsify", Build.BRAND)
        commonParam.putOpt("house", App.instance.packageName)
        commonParam.putOpt("omnivore", Build.VERSION.RELEASE)
        // rawOffset ignores daylight saving and integer division drops minutes: UTC+5:30 gives
        // 19800000 / 3600000 = 5, and UTC-3:30 gives -3.
        commonParam.putOpt("flexible", TimeZone.getDefault().rawOffset / (1000 * 60 * 60))
        commonParam.putOpt("siam", TbaUtils.getMccMnc())
        commonParam.putOpt("modulus", Build.MODEL)
        commonParam.putOpt("tracery", "1.2.7")
        commonParam.putOpt("ow", Build.MANUFACTURER)
        commonParam.putOpt("queer", TbaUtils.getDeviceId())

        commonParam.putOpt("adhesion", TbaUtils.getUniqueId())

        commonParam.putOpt("kelvin", TbaUtils.getNetworkIp())


        commonParam.putOpt("weekday", TbaUtils.getBatteryLevel())
        commonParam.putOpt("toot", UUID.randomUUID().toString())
        commonParam.putOpt("besiege", Build.VERSION.SDK_INT)
        commonParam.putOpt("shrunken", System.currentTimeMillis())
        // Language and country joined by an underscore, e.g. en_US; an empty country gives "en_".
        commonParam.putOpt("exult", "${Locale.getDefault()?.language}_${Locale.getDefault()?.country}")
        commonParam.putOpt("ceremony", TbaUtils.getDeviceId())
        commonParam.putOpt("garland", Locale.getDefault().country)
        commonParam.putOpt("only", "android")


        commonParam

    }

    /**
     * Every log call in this object ends here, so the assembled log texts are not printed.
     */
    fun logMessage(msg: String) {
        // Intentionally does nothing.
    }


    /**
     * The tba.url system property replaces the endpoint when set.
     */
    private suspend fun doRequest(body: RequestBody) = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(
                System.getProperty("tba.url", "https://tba.example/autumn/bismarck/genitive/arden")
            ).post(body)
            .addHeader("os_country", Locale.getDefault().country.replace(";", ""))
        // Runs synchronously through Firebase Performance's OkHttp wrapper; network errors are
        // thrown to the caller, which must close the returned response.
        FirebasePerfOkHttpClient.execute(client.newCall(request.build()))
    }
}
