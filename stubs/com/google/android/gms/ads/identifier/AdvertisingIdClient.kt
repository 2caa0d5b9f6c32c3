// Stand-in for the Google Play services advertising id (not served here): one id per process.
package com.google.android.gms.ads.identifier

import android.content.Context
import java.util.UUID

object AdvertisingIdClient {
    private val id = UUID.randomUUID().toString()

    class Info(val id: String, val isLimitAdTrackingEnabled: Boolean)

    /**
     * This answers at once on any thread, whereas the real call throws on the main thread.
     */
    @JvmStatic
    fun getAdvertisingIdInfo(context: Context) = Info(id, false)
}
