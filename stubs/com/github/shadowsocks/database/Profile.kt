// Stand-in for the Shadowsocks VPN core (a VPN service, not served here): no tunnel is made;
// the service only walks its states, on the main thread, for the callbacks bound to it.
package com.github.shadowsocks.database

class Profile(
    var id: Long = 0,
    var name: String? = "",
    var host: String = "",
    var remotePort: Int = 8388,
    var password: String = "",
    var method: String = "aes-256-cfb",
)

object ProfileManager {
    /**
     * Profiles live only in this in-memory map, whereas the real ProfileManager stores them in a
     * database.
     */
    private val profiles = mutableMapOf<Long, Profile>()

    fun createProfile(profile: Profile = Profile()): Profile {
        profile.id = (profiles.keys.maxOrNull() ?: 0) + 1
        profiles[profile.id] = profile
        return profile
    }

    fun getProfile(id: Long): Profile? = profiles[id]
}
