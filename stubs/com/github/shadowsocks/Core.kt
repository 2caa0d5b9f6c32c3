// Stand-in for the Shadowsocks VPN core (a VPN service, not served here): no tunnel is made;
// the service only walks its states, on the main thread, for the callbacks bound to it.
package com.github.shadowsocks

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.github.shadowsocks.database.ProfileManager
import com.github.shadowsocks.preference.DataStore
import kotlin.reflect.KClass

object Core {
    lateinit var app: Application
    lateinit var configureIntent: KClass<out Any>

    var state = BaseService.State.Idle
    val callbacks = mutableSetOf<ShadowsocksConnection.Callback>()
    private val main = Handler(Looper.getMainLooper())

    fun init(app: Application, configureClass: KClass<out Any>) {
        this.app = app
        configureIntent = configureClass
    }

    /** Connects the saved profile: Connecting, then Connected; without one it stops. */
    fun startService() {
        val profile = ProfileManager.getProfile(DataStore.profileId)
        post(BaseService.State.Connecting, profile?.name)
        post(if (profile == null) BaseService.State.Stopped else BaseService.State.Connected, profile?.name,
            if (profile == null) "no profile" else null)
    }

    fun stopService() {
        if (state == BaseService.State.Idle || state == BaseService.State.Stopped) return
        post(BaseService.State.Stopping, null)
        post(BaseService.State.Stopped, null)
    }

    private fun post(next: BaseService.State, profileName: String?, msg: String? = null) = main.post {
        state = next
        callbacks.toList().forEach { it.stateChanged(next, profileName, msg) }
    }
}
