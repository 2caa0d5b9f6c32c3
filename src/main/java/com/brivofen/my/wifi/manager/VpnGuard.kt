/*
 * Reads and writes the back-press guide flags in the default MMKV store. The guide counts as
 * enabled unless its key holds false, while the shown flag defaults to false.
 */
package com.brivofen.my.wifi.manager

import com.tencent.mmkv.MMKV

/** Whether the guide that back press shows may show, and whether it has shown. */
object VpnGuard {
    fun hasShownBackGuide(): Boolean = MMKV.defaultMMKV().decodeBool("back_guide_shown")

    fun markBackGuideShown(shown: Boolean) {
        MMKV.defaultMMKV().encode("back_guide_shown", shown)
    }

    fun isBackGuideEnabled(): Boolean = MMKV.defaultMMKV().decodeBool("back_guide_enabled", true)
}
