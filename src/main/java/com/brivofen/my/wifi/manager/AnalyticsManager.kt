package com.brivofen.my.wifi.manager

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.brivofen.my.wifi.tba.TbaManager

object AnalyticsManager {

    @JvmField
    var firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Uses an empty Bundle so parameterless events follow the same Firebase and TBA path as events
     * with parameters.
     */
    @JvmStatic
    fun logEvent(name: String) {
        val bundle = Bundle()
        logEventBundle(name, bundle)
    }

    @JvmStatic
    fun logEventBundle(name: String, bundle: Bundle) {
        bundle.getString("wi")
        // The same bundle goes to Firebase first, then to TBA with a key=value description.
        firebaseAnalytics.logEvent(name, bundle)
        // Forwards the event to the TBA uploader together with a readable description
        TbaManager.uploadEventRequest(name, bundle, "打点 $name${ if (bundle.isEmpty) "" else " param = ${bundle.keySet().map {
            "$it=${bundle[it]},"
        }}"}" )
    }
}
