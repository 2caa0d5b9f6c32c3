/*
 * Keeps a shared stack of live activities, newest created first, which ActivityLifecycleTracker
 * fills, plus visibility and cold-start flags. On foregrounding it launches SplashActivity unless
 * that is already on top; on backgrounding it refreshes MainActivity and closes an ad activity
 * that is on top.
 */
package com.brivofen.my.wifi.manager

import android.app.Activity
import android.app.Application
import com.google.android.gms.ads.AdActivity
import com.brivofen.my.wifi.ui.main.MainActivity
import com.brivofen.my.wifi.ui.splash.SplashActivity
import java.util.LinkedList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object ActivityManager {
    val activityStack = LinkedList<Activity>()
    var isVisible = false
    var isColdStart = true
    private fun isTopActivityOf(clazz: Class<out Activity>): Boolean {
        // Compares exact classes, not subclasses; the stack must not be empty, since
        // LinkedList.first throws on an empty list.
        return activityStack.first.javaClass == clazz
    }

    internal fun onAppStateChanged(activity: Activity, isForeground: Boolean) {
        if (isForeground) {
            if (!isTopActivityOf(SplashActivity::class.java)) {
                SplashActivity.launch(activity)
            }
        } else {
            if (activity is MainActivity) {
                activity.refreshState()
            }
            if (isTopActivityOf(AdActivity::class.java)) {
                GlobalScope.launch(Dispatchers.Main) {
                    // After 200 ms it finishes whatever is on top at that moment, which may no
                    // longer be the ad activity.
                    delay(200)
                    if (!activityStack.isEmpty()) activityStack.first.finish()
                }
            }
        }
    }

    internal fun moveToFront(activity: Activity) {
        // Moves an existing entry to the head instead of adding it again, so each activity appears
        // only once.
        activityStack.run {
            if (contains(activity)) {
                if (first != activity) {
                    remove(activity)
                    addFirst(activity)
                }
            } else {
                addFirst(activity)
            }
        }
    }

    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

    fun hasActivityOf(clz: Class<out Activity>): Boolean {
        for (each in activityStack) {
            if (each.javaClass == clz)
                return true
        }
        return false
    }
}
