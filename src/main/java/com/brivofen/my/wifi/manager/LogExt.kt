/*
 * An extension that logs any string at error level under one fixed tag.
 */
package com.brivofen.my.wifi.manager

import android.util.Log

/** Writes this text to the error log. */
fun String.logE() {
    Log.e("WiFiHelper", this)
}
