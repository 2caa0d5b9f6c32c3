/*
 * Pairs a name with a mutable pas string; @Keep stops shrinkers removing it.
 */
package com.brivofen.my.wifi.ui.wifi

import androidx.annotation.Keep

@Keep
data class RememberPasBean(val name: String, var pas: String)
