@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.util.kotlin

/**
 * Wraps [exception] into the failure value held by a [Result].
 */
fun failure(exception: Throwable): Any {
    return Result.Failure(exception)
}

/**
 * Throws the wrapped exception if this value is a [Result.Failure].
 */
internal fun Any?.throwOnFailure() {
    // Any other value, including null, is a success and returns normally.
    if (this is Result.Failure) throw exception
}
