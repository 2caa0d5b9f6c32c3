/*
 * Shows a centered, non-cancelable confirmation dialog whose two buttons report true or false to a
 * listener and then close it. A listener must be set through setListener before a click for the
 * result to be delivered. The buttons are wired in onCreate, after the layout is set.
 */
package app.wifi.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import callback.OnResultListener
import com.wifi.Routher.safe.easy.R

class WifiDialog(context: Context) :
    Dialog(context, R.style.Common_Center_Dialog) {
    /**
     * Back presses and touches outside the dialog are ignored, which leaves the buttons as the
     * user's way out.
     */
    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    private var okButton: TextView? = null
    private var cancelButton: TextView? = null
    private var listener: OnResultListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_system_window)
        val window = window
        if (null != window) {
            val lp = window.attributes
            lp?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            window.attributes = lp
        }
        okButton = findViewById(R.id.tvOK)
        cancelButton = findViewById(R.id.tvCancel)
        okButton?.setOnClickListener { view -> onOkClick(view) }
        cancelButton?.setOnClickListener { view -> onCancelClick(view) }
    }

    private fun onOkClick(view: View) {
        // The result is delivered before the dialog is dismissed. If no listener is set, the
        // dialog just closes.
        listener?.onResult(true)
        this@WifiDialog.dismiss()
    }

    private fun onCancelClick(view: View) {
        listener?.onResult(false)
        this@WifiDialog.dismiss()
    }

    fun setListener(listener: OnResultListener?) {
        this.listener = listener
    }
}
