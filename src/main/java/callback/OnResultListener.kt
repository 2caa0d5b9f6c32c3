/*
 * A single-method callback that hands back one untyped result, which may be null.
 */
package callback

/** Receives one result: the clicked view, or a dialog's choice. */
fun interface OnResultListener {
    fun onResult(result: Any?)
}
