/*
 * Holds a network's display name, level text and capabilities string, all empty by default.
 */
package com.brivofen.my.wifi.ui.wifi

import androidx.annotation.Keep

@Keep
data class WIFIBean(var wifiName: String = "", var level: String = "", var encryption: String = "")
