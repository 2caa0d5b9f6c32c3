/*
 * Tracks whether the app as a whole is in the foreground by counting started activities, and keeps
 * ActivityManager's activity stack updated on create and destroy. Only a return from the
 * background, not the cold launch, triggers onAppStateChanged and an ad preload.
 */
package com.brivofen.my.wifi.manager

import android.app.Activity
import android.app.Application
import android.os.Bundle
import app.ad.AdLoader

internal class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private var startedCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        ActivityManager.moveToFront(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        ActivityManager.activityStack.remove(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        ActivityManager.isVisible = true
        // A count of 1 means the app has just come to the foreground; the cold launch is skipped
        // because its flag is cleared only after this check.
        if (startedCount == 1 && !ActivityManager.isColdStart) {
            ActivityManager.onAppStateChanged(activity, true)
            //执行触发广告的方法
            AdLoader.preloadAll()
        }
        if (ActivityManager.isColdStart){
            ActivityManager.isColdStart = false
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStopped(activity: Activity) {
        // Dropping back to zero means no activity is started, so the app has gone to the
        // background.
        if (--startedCount == 0) {
            ActivityManager.isVisible = false
            ActivityManager.onAppStateChanged(activity, false)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }
}
