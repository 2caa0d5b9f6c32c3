/*
 * Refreshes the network IP through TbaUtils, then calls TbaManager.uploadFailRequest, returning
 * success once both calls complete without throwing.
 */
package com.brivofen.my.wifi.tba.work

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.brivofen.my.wifi.tba.TbaManager
import com.brivofen.my.wifi.tba.TbaUtils

class UploadWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        TbaUtils.updateNetworkIp()
        TbaManager.uploadFailRequest()
        return Result.success()
    }
}
