/*
 * Sends named analytics events first to Firebase Analytics and then to the TBA uploader, passing
 * both the same Bundle, and sets Firebase user properties. Every event path ends in
 * logEventWithBundle.
 */
package com.brivofen.my.wifi.manager

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.brivofen.my.wifi.tba.TbaManager

object AnalyticsTracker {

    @JvmField
    var firebaseAnalytics: FirebaseAnalytics = Firebase.analytics

    /**
     * Uses an empty Bundle so parameterless events follow the same Firebase and TBA path as events
     * with parameters.
     */
    @JvmStatic
    fun logEvent(name: String) {
        val bundle = Bundle()
        logEventWithBundle(name, bundle)
    }

    @JvmStatic
    fun logEventWithBundle(name: String, bundle: Bundle) {
        bundle.getString("wi")
        // The same bundle goes to Firebase first, then to TBA.
        firebaseAnalytics.logEvent(name, bundle)
        // TBA gets the event only after Firebase has logged it, so a throw here leaves the
        // Firebase event in place.
        TbaManager.uploadEventRequest(name, bundle)
    }

    @JvmStatic
    fun setUserProperty(name: String, value: String) {
        firebaseAnalytics.setUserProperty(name, value)
    }
}
