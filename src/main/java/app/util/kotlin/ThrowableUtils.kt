/*
 * Attaches one throwable to another as suppressed through the platform compatibility layer,
 * skipping the case where both are the same object.
 */
package app.util.kotlin

import compat.PlatformCompat

object ThrowableUtils {

    @JvmStatic
    fun addSuppressed(e: Throwable, exception: Throwable) {
        if (e !== exception) {
            PlatformCompat.implementation.addSuppressed(e, exception)
        }
    }
}
