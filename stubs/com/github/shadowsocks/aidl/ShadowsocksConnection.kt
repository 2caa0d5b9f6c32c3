// Stand-in for the Shadowsocks VPN core (a VPN service, not served here): no tunnel is made;
// the service only walks its states, on the main thread, for the callbacks bound to it.
package com.github.shadowsocks.aidl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.shadowsocks.Core
import com.github.shadowsocks.bg.BaseService

interface IShadowsocksService {
    val state: Int
}

class ShadowsocksConnection(private val listenForDeath: Boolean = false) {
    interface Callback {
        fun stateChanged(state: BaseService.State, profileName: String?, msg: String?)
        fun onServiceConnected(service: IShadowsocksService)
        fun onServiceDisconnected() {}
        fun onBinderDied() {}
    }

    private var callback: Callback? = null

    fun connect(context: Context, callback: Callback) {
        // A second connect while a callback is bound is ignored here, whereas the real class
        // throws.
        if (this.callback != null) return
        this.callback = callback
        Core.callbacks += callback
        Handler(Looper.getMainLooper()).post {
            if (this.callback === callback) callback.onServiceConnected(object : IShadowsocksService {
                override val state get() = Core.state.ordinal
            })
        }
    }

    fun disconnect(context: Context) {
        callback?.let { Core.callbacks -= it }
        callback = null
    }
}
