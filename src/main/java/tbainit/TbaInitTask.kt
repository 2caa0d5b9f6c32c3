/*
 * Enqueues a unique periodic UploadWorker job named tba_upload that runs every 15 minutes,
 * WorkManager's minimum interval, while the device has a network connection.
 */
package tbainit

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.brivofen.my.wifi.tba.work.UploadWorker
import java.util.concurrent.TimeUnit

/** Schedules the re-upload of stored TBA payloads while a network is available. */
object TbaInitTask {
    fun run(context: Context) {
        val request = PeriodicWorkRequestBuilder<UploadWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP leaves an already scheduled tba_upload job untouched, so calling run on every start
        // does not reset its period.
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork("tba_upload", ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
