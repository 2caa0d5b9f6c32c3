/*
 * Inflates a layout with this group's context and layout params, without attaching it.
 */
package app.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate2(layoutResId: Int): View {
    val layoutInflater = LayoutInflater.from(context)
    return layoutInflater.inflate(layoutResId, this, false)
}
