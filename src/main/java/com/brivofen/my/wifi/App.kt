/*
 * Application entry point that sets the shared instance and starts the proxy core in every
 * process. The remaining setup runs only in the main process, the one whose name equals the
 * package name. It also supplies WorkManager's configuration.
 */
package com.brivofen.my.wifi

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.work.Configuration

import com.blankj.utilcode.util.Utils
import com.github.shadowsocks.Core
import com.brivofen.my.wifi.manager.ActivityManager
import com.brivofen.my.wifi.manager.InstallReferrerManager
import com.brivofen.my.wifi.manager.RemoteConfigManager
import com.brivofen.my.wifi.tba.InstallReceiver
import com.brivofen.my.wifi.ui.main.MainActivity

import startup.StartupInitializer

import app.util.AppUtils

class App : Application(), Configuration.Provider {

    companion object {
        lateinit var instance: App
    }

    override fun onCreate() {
        super.onCreate()
        // This is set before anything else, because WIFIHelper.init and the other managers read
        // App.instance.
        instance = this
        Core.init(this, MainActivity::class)

        // Secondary processes skip receiver registration, helper setup, referrer loading and
        // remote config refresh.
        if (AppUtils.currentProcessName == packageName) {
            registerInstallReceiver()
            Utils.init(this)
            InstallReferrerManager.loadReferrer()
            WIFIHelper.init()
            ActivityManager.register(this)
            StartupInitializer.init(this)
            RemoteConfigManager.refreshConfig()
        }
    }

    /**
     * Package-added broadcasts carry a package: URI, so the filter needs that data scheme to match
     * them.
     */
    private fun registerInstallReceiver() {
        val filter = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        filter.addDataScheme("package")
        registerReceiver(InstallReceiver(),filter)
    }

    /**
     * As a Configuration.Provider, the app hands WorkManager this configuration, which logs only
     * INFO and above.
     */
    override fun getWorkManagerConfiguration(): Configuration =
        Configuration.Builder()
            .setMinimumLoggingLevel(Log.INFO)
            .build()

}
