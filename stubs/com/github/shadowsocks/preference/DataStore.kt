// Stand-in for the Shadowsocks VPN core (a VPN service, not served here): no tunnel is made;
// the service only walks its states, on the main thread, for the callbacks bound to it.
package com.github.shadowsocks.preference

object DataStore {
    /**
     * This is a plain field, not kept in preferences as in the real DataStore.
     */
    var profileId = 0L
}
