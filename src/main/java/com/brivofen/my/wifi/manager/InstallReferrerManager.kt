/*
 * Decides on each call whether to query the Play install referrer, based on the stored version
 * code, and records the outcome in MMKVManager. On first install, or when an earlier query failed
 * for the same version, it queries in the background; on an upgrade it only sets
 * isInstallReferrer. A query makes up to three attempts, logs analytics events and classifies the
 * referrer string as known or not by substring matching. Each attempt opens its own
 * InstallReferrerClient and ends the connection once a result arrives.
 */
package com.brivofen.my.wifi.manager

import com.android.installreferrer.api.InstallReferrerClient
import com.blankj.utilcode.util.AppUtils
import com.brivofen.my.wifi.App
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object InstallReferrerManager {
    // 检查版本并加载引用信息
    fun loadReferrer() {
        val saveVersion = MMKVManager.versionCode
        // Three dotted parts of three digits each: "1.2.3" becomes 1002003, "1.10" 1010000; toInt throws on any non-digit.
        val curVersion = (AppUtils.getAppVersionName().split(".") + listOf("0", "0")).take(3).fold(0) { code, part -> code * 1000 + part.toInt() }
        "save version----->$saveVersion".logE()
        "current version----->$curVersion".logE()
        // A stored 0 means no version was saved yet; a current version lower than the stored one
        // falls through to else, like an unchanged one.
        when {
            saveVersion == 0 -> { //首次安装
                // Saved before the query starts, so the next launch with this version takes the
                // else branch and queries again only if isInstallSuccess is false.
                MMKVManager.versionCode = curVersion
                GlobalScope.launch {
                    val isReferred = getInstallReferrer()
                    if (isReferred != null) {
                        MMKVManager.isReferred = isReferred
                        MMKVManager.isInstallReferrer = isReferred
                    }
                }
            }

            curVersion > saveVersion -> { //版本升级
                MMKVManager.isInstallReferrer = true
            }

            else -> { //版本未更新
                if (!MMKVManager.isInstallSuccess) {
                    GlobalScope.launch {
                        val isReferred = getInstallReferrer()
                        if (isReferred != null) {
                            MMKVManager.isReferred = isReferred
                            MMKVManager.isInstallReferrer = isReferred
                        }
                    }
                }
            }
        }
    }

    /**
     * 查询安装引荐信息
     * 返回值说明：
     * - true：表示是有效的引荐来源
     * - false：表示不属于已知的有效引荐来源
     * - null：表示获取引荐信息失败
     */
    private suspend fun getInstallReferrer(): Boolean? = suspendCancellableCoroutine {
        var referrerString: String? = ""
        GlobalScope.launch(Dispatchers.IO) {
            delay(500)
            // A query with no reply in 15 s leaves the string empty, like an empty reply.
            withTimeoutOrNull(15 * 1000) {
                referrerString = getReferrerString()
            }
            var index = 1
            // index starts at 1 and is incremented before the test, so the loop runs at most twice
            // more, with index 2 and 3: three attempts in all, 500 ms apart.
            while (referrerString.isNullOrEmpty() && ++index < 4) {
                delay(500)
                withTimeoutOrNull(15 * 1000) {
                    referrerString = getReferrerString()
                }
            }
            "referrerString----->$referrerString".logE()
            // Null is the failure result that loadReferrer ignores, leaving the stored flags
            // unchanged; isInstallSuccess false makes a later launch with the same version try
            // again.
            if (referrerString.isNullOrEmpty()) {
                MMKVManager.isInstallSuccess = false
                it.resume(null)
            } else {
                MMKVManager.isInstallSuccess = true
                AnalyticsTracker.logEvent("fer_g1")
                AnalyticsTracker.logEvent("fer_d2")
                // This branch is reached only with a non-empty string, so the !! holds.
                if (isKnownReferrer(referrerString!!)) {
                    // 如果是已知的有效引荐来源
                    AnalyticsTracker.setUserProperty("fer_c3", "")
                    it.resume(true)
                } else {
                    // 如果不是已知的有效引荐来源
                    AnalyticsTracker.setUserProperty("fer_b4", "")
                    it.resume(false)
                }
            }
        }
    }

    /**
     * 查询引荐字符串
     */
    private suspend fun getReferrerString(): String? = suspendCancellableCoroutine {
        val referrerClient: InstallReferrerClient =
            InstallReferrerClient.newBuilder(App.instance)
                .build()
        // Hands the result to the waiting coroutine, then ends the connection; any error from
        // endConnection is ignored.
        val closeAction: (String?) -> Unit = {
            referrer: String? ->
            it.resume(referrer) {}
            runCatching { referrerClient.endConnection() }
        }
        try {
            referrerClient.startConnection(
                ReferrerStateListener(
                    referrerClient,
                    closeAction
                )
            )
        } catch (e: Exception) {
            // A throw from startConnection is reported as null, so the coroutine resumes at once
            // instead of waiting for the 15 s timeout in getInstallReferrer.
            e.printStackTrace()
            closeAction(null)
        }
    }

    /**
     * 判断是否是已知的引荐来源
     */
    private fun isKnownReferrer(referrerString: String): Boolean {
        // Plain case-sensitive substring matches: a referrer holding "gclid=abc" is known, one
        // holding only "utm_source=x" is not.
        if (referrerString.contains("fb4a") ||
            referrerString.contains("gclid") ||
            referrerString.contains("not%20set") ||
            referrerString.contains("not set") ||
            referrerString.contains("youtubeads")
        ) {
            return true
        }
        return false
    }
}
