/*
 * Drives a Shadowsocks-based VPN connection for a screen: connect pings candidate servers, picks a
 * random one that answered, builds a profile from it and starts the service, while disconnect
 * waits for an advert load before stopping it. Both flows publish progress through stateData and
 * can be aborted by cancelConnecting, which acts on whichever job is still active.
 * startTimeCounter publishes an elapsed-time string each second. A listener registered in init
 * stops the service ten minutes after the app goes to background while state is Connected.
 */
package com.brivofen.my.wifi.ui.vpn

import android.app.Activity
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import com.brivofen.my.wifi.App
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.manager.RemoteConfigManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class VpnViewModel : ViewModel() {
    /**
     * Seconds since startTimeCounter was last called; reset to zero on each call.
     */
    private var connectSeconds = 0L
    var timeJob: Job? = null
        private set

    val connectTimeData = MutableLiveData<String>()

    var connectJob: Job? = null
        private set

    var disconnectJob: Job? = null
        private set

    val stateData = MutableLiveData<BaseService.State>()

    /**
     * Set true at the start of connect and disconnect; while true, the time counter keeps counting
     * but stops publishing connectTimeData.
     */
    var isConnecting = false
    var isStopped = false
    var serverName = ""

    var selectedServer: ServerBean? = null
    /**
     * When set, connect tries only this server; when null it tries every server in
     * RemoteConfigManager.vpnServerList. selectedServer receives the one actually used.
     */
    var chosenServer: ServerBean? = null

    val alertData = MutableLiveData<Boolean>()

    /**
     * Read by the background listener to decide whether to arm the timeout; nothing in this class
     * assigns it, so it must be kept current from outside.
     */
    var state = BaseService.State.Idle
    var isVpnEnabled = false

    private var timer: Timer? = null

    private val appStatusListener = object : Utils.OnAppStatusChangedListener {
            override fun onBackground(activity: Activity) {
                if (state == BaseService.State.Connected) {
                    startTimeout()
                }
            }
            override fun onForeground(activity: Activity) {
                cancelTimeout()
            }
        }

    init {
        // Registered for the ViewModel's whole life and removed in onCleared, since the utility
        // holds the listener and, through it, this ViewModel.
        com.blankj.utilcode.util.AppUtils.registerAppStatusChangedListener(appStatusListener)
    }

    override fun onCleared() {
        com.blankj.utilcode.util.AppUtils.unregisterAppStatusChangedListener(appStatusListener)
    }
    // Stops the VPN service once the timer fires after ten minutes
    private fun startTimeout(){
        timer = Timer()
        // The delay is 10 * 60 * 1000 = 600000 ms, run once on a new Timer.
        timer?.schedule(TimeoutTask(),10 * 60 * 1000)
    }
    private fun cancelTimeout(){
        // Timer.cancel drops the pending TimeoutTask, so returning to foreground within the ten
        // minutes keeps the connection up.
        timer?.cancel()
        timer = null
    }

    fun startTimeCounter() {
        // Cancelling the previous job first keeps two loops from incrementing the same counter.
        timeJob?.cancel()
        connectSeconds = 0L
        timeJob = viewModelScope.launch {
            while (true) {
                connectSeconds++
                val s = connectSeconds % 60
                val m = connectSeconds / 60 % 60
                // Example: 3725 seconds gives s = 5, m = 62 % 60 = 2, h = 1, shown as 01:02:05;
                // hours are not wrapped, so they can exceed two digits.
                val h = connectSeconds / 60 / 60
                if (!isConnecting) {
                    connectTimeData.value = String.format(Locale.US, "%02d:%02d:%02d", h, m, s)
                }
                delay(1000)
            }
        }
    }

    fun connect() {
        isConnecting = true
        val connectivityManager = App.instance.getSystemService(ConnectivityManager::class.java)
        val activeNetwork = connectivityManager.activeNetwork
        // With no active network it returns before any state change, leaving stateData untouched.
        if (activeNetwork == null) {
            with(AppUtils) { App.instance.applicationContext.showToast("You need to turn on the network first.") }
            return
        }
        AnalyticsTracker.logEvent("ko_2")
        val serverList = ArrayList<ServerBean>()
        val chosen = chosenServer
        if (chosen != null) {
            serverList.add(chosen)
        }else{
            serverList.addAll(RemoteConfigManager.vpnServerList)
        }
        if (serverList.isEmpty()) {
            with(AppUtils) { App.instance.applicationContext.showToast("Unfortunately, the connection failed. Please try again.") }
            return
        }
        stateData.value = BaseService.State.Connecting
        connectJob = viewModelScope.launch {
            // Ping every candidate server in parallel, then pick a random reachable one; a timeout
            // goes on with the servers that answered by then
            withTimeoutOrNull(15600L) {
                // Each server with a non-blank ip gets its own child coroutine on the IO pool;
                // blank entries are skipped and keep their previous connectTime.
                launch(Dispatchers.IO) {
                    serverList.forEach { server ->
                        if (server.ip.trim().isNotEmpty()) {
                            launch {
                                // Sends three probes with a 2.3 s deadline; the parsed average
                                // goes into connectTime, where a value above zero counts as a
                                // reply.
                                val ping = "ping -c 3 -w 2.3 ${server.ip.trim()}"
                                val process = Runtime.getRuntime().exec(ping)
                                val bundle = Bundle()
                                bundle.putString("wi", server.ip)
                                AnalyticsTracker.logEventWithBundle("xin_1",bundle)
                                val delayTime = AppUtils.parsePingAverage(process.inputStream)
                                process.destroy()
                                if(delayTime>0f){
                                    AnalyticsTracker.logEventWithBundle("xin_2",bundle)
                                }
                                server.connectTime = delayTime
                            }
                        }
                    }
                }
                launch {
                    // withTimeoutOrNull waits for all its children, so this delay makes selection
                    // take at least 2.5 s even when every ping returns sooner, and the advert load
                    // can stretch it up to the 15.6 s cap.
                    delay(2500)
                }
                launch {
                    Advert.VLINK.loadAdvert()?.join()
                }
            }
            val greaterZeroDelayServers = serverList.filter { it.connectTime > 0.0f }
            // A random pick among responders, not the lowest ping; no responder, or an exception
            // while creating the profile or starting the service, raises alertData.
            val server = greaterZeroDelayServers.randomOrNull()
            if (server != null) {
                selectedServer = server
                AnalyticsTracker.logEvent("ko_4")
                try {
                    // The new profile's id is stored in DataStore.profileId before
                    // Core.startService so the service starts with this server's settings.
                    DataStore.profileId = ProfileManager.createProfile(Profile().apply {
                        name = server.city
                        host = server.ip
                        password = server.password
                        remotePort = server.port
                        method = server.method
                    }).id
                    Core.startService()
                    val bundle = Bundle()
                    bundle.putString("wi", server.ip)
                    AnalyticsTracker.logEventWithBundle("ko_3",bundle)
                } catch (e: Exception) {
                    alertData.value = true
                }
            }else{
                alertData.value = true
            }

        }

    }

    fun cancelConnecting() {
        // Only an active job is acted on, so calling this when neither flow is running does
        // nothing.
        connectJob?.let {
            if (it.isActive) {
                it.cancel()
                isConnecting = false
                isStopped = false
                // Stops the service because the cancelled connect job may already have started it.
                Core.stopService()
                stateData.value = BaseService.State.Stopped
            }
        }
        disconnectJob?.let {
            if (it.isActive) {
                isConnecting = false
                // Cancelling before the job reaches Core.stopService leaves the tunnel up, so the
                // state goes back to Connected.
                it.cancel()
                stateData.value = BaseService.State.Connected
            }
        }
    }

    fun disconnect() {
        isConnecting = true
        stateData.value = BaseService.State.Stopping
        disconnectJob = viewModelScope.launch {
            // A timeout still reaches the stop call below.
            withTimeoutOrNull(15600L) {
                launch {
                    // 1500 + 1000 gives a minimum of 2.5 s before stopping, matching the wait in
                    // connect.
                    delay(1500 + 1000)
                }
                launch {
                    Advert.VLINK.loadAdvert()?.join()
                }
            }
            Core.stopService()
        }

    }

    fun cancelTimeCounter() {
        // Cancels the loop only; connectSeconds and the last published text stay as they were.
        timeJob?.cancel()
    }

    class TimeoutTask : TimerTask(){

        override fun run() {
            // Runs on the Timer's own background thread, not the main thread.
            Core.stopService()
        }

    }
}
