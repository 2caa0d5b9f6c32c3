/*
 * Shows a centred dialog with two buttons whose clicks run the actions set through setCancelAction
 * and setSwitchAction. The dialog never dismisses itself, so each action must close it when
 * needed. A button whose action has not been set does nothing.
 */
package dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.wifi.Routher.safe.easy.R

/** Asks before the rewarded ad that unlocks the server list. */
class IncentiveDialog(context: Context) : Dialog(context, R.style.Common_Center_Dialog) {
    private var cancelAction: (() -> Unit)? = null
    private var switchAction: (() -> Unit)? = null

    init {
        // Back presses and outside touches cannot close the dialog, so the user must pick one of
        // the two buttons.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_incentive_ad)
        window?.let {
            val lp = it.attributes
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
            lp.gravity = Gravity.CENTER
            it.attributes = lp
        }
        findViewById<View>(R.id.tvCancel).setOnClickListener { cancelAction?.invoke() }
        findViewById<View>(R.id.tvSwitch).setOnClickListener { switchAction?.invoke() }
    }

    fun setCancelAction(action: () -> Unit) {
        cancelAction = action
    }

    fun setSwitchAction(action: () -> Unit) {
        switchAction = action
    }
}
