// Stand-in for the Shadowsocks VPN core (a VPN service, not served here): no tunnel is made;
// the service only walks its states, on the main thread, for the callbacks bound to it.
package com.github.shadowsocks.bg

object BaseService {
    enum class State(val canStop: Boolean = false) {
        Idle,
        Connecting(true),
        Connected(true),
        Stopping,
        Stopped,
    }
}
