/*
 * Handles broadcasts, acts only on package-added actions, and logs a package_added event whose
 * package parameter is the package name taken from the intent's data URI.
 */
package com.brivofen.my.wifi.tba

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivofen.my.wifi.manager.AnalyticsTracker

/** Reports each package added to the device through analytics. */
class InstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_PACKAGE_ADDED) return
        val bundle = Bundle()
        bundle.putString("package", intent.data?.schemeSpecificPart)
        AnalyticsTracker.logEventWithBundle("package_added", bundle)
    }
}
