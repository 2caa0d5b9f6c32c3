/*
 * Collects app-wide helpers: reading a stream to text for the ping-summary parser, view extensions
 * for throttled clicks, rounded clipping and hiding the keyboard, and checks of location
 * permission and mode through App.instance. Any failure in the read chain becomes an empty string,
 * which parsePingAverage turns into -1. One lastClickTime is shared by every view that uses
 * setOnIntervalClickListener, so an accepted tap on one view blocks taps on all the others for the
 * interval.
 */
package app.util

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Outline
import android.os.SystemClock
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.core.content.ContextCompat
import callback.OnResultListener
import com.brivofen.my.wifi.App
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Date

object AppUtils {
    /**
     * Copies the stream into memory in 8 KB chunks and closes it whether or not reading fails.
     * Null input returns null.
     */
    private fun readStream(inputStream: InputStream?): ByteArrayOutputStream? {
        var byteArrayOutputStream: ByteArrayOutputStream? = null
        if (inputStream != null) {
            try {
                val outputStream = ByteArrayOutputStream()
                val bytes = ByteArray(8192)
                var len: Int
                while (inputStream.read(bytes, 0, bytes.size).also { len = it } != -1) {
                    outputStream.write(bytes, 0, len)
                }
                // Only a completely read stream is handed back; a read error yields null.
                byteArrayOutputStream = outputStream
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        return byteArrayOutputStream
    }

    /**
     * Decodes the stream's bytes as UTF-8. A null stream, a read failure or a decode failure each
     * yields an empty string.
     */
    private fun readText(inputStream: InputStream?): String {
        if (inputStream != null) {
            try {
                val byteArrayOutputStream = readStream(inputStream)
                return if (byteArrayOutputStream == null) {
                    ""
                } else byteArrayOutputStream.toString("UTF-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
        return ""
    }

    /**
     * Uses the system display metrics, so the result follows the device density. For example, at
     * density 2.0, 8dp gives 16px.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    fun parsePingAverage(inputStream: InputStream?): Float {
        if (inputStream == null) {
            return -1F
        }
        val ret = readText(inputStream)
        if (ret.isEmpty()) {
            return -1F
        }
        // Takes the text after the ping summary label and splits it on slashes. For
        // "min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms", element 1 is 12.3, the average. Any parse
        // failure falls through to -1.
        try {
            val ret2 =
                ret.substring(ret.indexOf("min/avg/max/mdev") + "min/avg/max/mdev = ".length)
            val rets = ret2.split("/").toTypedArray()
            return if (rets.isNotEmpty()) rets[1].toFloat() else -1F
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return -1f
    }

    private var lastClickTime: Long = 0
    private var clickIntervalMillis: Long = 600
    private fun dispatchIntervalClick(
        onIntervalClickListener: OnResultListener,
        v: View?
    ) {
        // elapsedRealtime is monotonic, so wall-clock changes don't affect throttling. A tap 400
        // ms after the last accepted one is dropped, because only gaps over 600 ms pass.
        if (SystemClock.elapsedRealtime() - lastClickTime > clickIntervalMillis) {
            lastClickTime = SystemClock.elapsedRealtime()
            onIntervalClickListener.onResult(v)
        }
    }

    /**
     * A null receiver does nothing. Each click is routed through the shared throttle.
     */
    fun View?.setOnIntervalClickListener(listener: OnResultListener) {
        this?.setOnClickListener { view ->
            dispatchIntervalClick(listener, view)
        }
    }

    fun Activity.hideKeyboard(v: View?) {
        // Falls back to the focused view when none is given. If neither exists, nothing happens.
        val realView = v ?: currentFocus
        if (realView != null) {
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(
                realView.windowToken,
                InputMethodManager.RESULT_UNCHANGED_SHOWN
            )
        }
    }

    fun isFineLocationGranted(): Boolean {
        return ContextCompat.checkSelfPermission(
            App.instance,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Reads the secure location-mode setting. A missing setting is treated as location being off.
     */
    fun isLocationEnabled(): Boolean {
        try {
            val locationMode =
                Settings.Secure.getInt(
                    App.instance.contentResolver,
                    Settings.Secure.LOCATION_MODE
                )
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            return false
        }
    }

    /**
     * Scans the running processes for this pid. If none matches or the list is empty, the result
     * is an empty string.
     */
    val currentProcessName: String
        get() {
            var processName = ""
            val pid = android.os.Process.myPid()
            val activityManager =
                App.instance.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = activityManager.runningAppProcesses
            if (!processes.isNullOrEmpty()) {
                for (info in processes) {
                    if (info.pid == pid) {
                        processName = info.processName
                    }
                }
            }
            return processName
        }

    class RoundOutlineProvider(private val radius: Float) : ViewOutlineProvider() {
        override fun getOutline(
            view: View,
            outline: Outline
        ) {
            // The radius is given in dp and converted on each outline request, using the view's
            // current size.
            outline.setRoundRect(0, 0, view.width, view.height, dpToPx(radius))
        }
    }

    /**
     * Clipping to the outline makes the rounded shape cut the view's content, not only its shadow.
     */
    fun View.setRoundCorners(radius: Float) {
        outlineProvider = RoundOutlineProvider(radius)
        clipToOutline = true
    }

    /**
     * Treats the receiver as epoch milliseconds and formats it with the default locale and time
     * zone.
     */
    fun Long.formatDate(pattern: String): String {
        return SimpleDateFormat(pattern).format(Date(this))
    }

    fun Context.showToast(
        msg: CharSequence,
        duration: Int = Toast.LENGTH_SHORT
    ) {
        Toast.makeText(this, msg, duration).show()
    }
}
