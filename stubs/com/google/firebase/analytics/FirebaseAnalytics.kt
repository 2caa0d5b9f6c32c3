// Stand-in for Firebase (not served here): analytics writes each call to the log.
package com.google.firebase.analytics

import android.os.Bundle
import android.util.Log

class FirebaseAnalytics internal constructor() {
    /**
     * Accepts any name, while the real SDK drops invalid event names.
     */
    fun logEvent(name: String, params: Bundle?) {
        Log.i(TAG, "event $name $params")
    }

    fun setUserProperty(name: String, value: String?) {
        Log.i(TAG, "user property $name=$value")
    }

    companion object {
        const val TAG = "FirebaseAnalytics"
    }
}
