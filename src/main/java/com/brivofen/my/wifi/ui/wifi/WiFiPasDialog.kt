/*
 * Asks for the password of one Wi-Fi network and hands the typed text and the network back through
 * onConnectListener, leaving the actual connection and dismissal to the caller. onCreate sizes the
 * window, binds views, then initData resets the form for the current wifiBean, prefilling a
 * password remembered in MMKVManager, and initListeners wires the buttons. updateWifi reruns
 * initData so one dialog instance can be reused for another network. The context must be a
 * MainActivity, because initData casts it to load an ad. rememberPassword and passwordShown are
 * shared between initData and the click handlers.
 */
package com.brivofen.my.wifi.ui.wifi

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.ad.AdDisplayer
import app.util.AppUtils
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.ui.main.MainActivity
import com.wifi.Routher.safe.easy.R

class WiFiPasDialog(
    private val mContext: Context, wiFiBean: WIFIBean,
) : Dialog(mContext, R.style.Common_Center_Dialog) {

    /**
     * Only updateWifi replaces it; other code can read it to see which network the dialog is
     * showing.
     */
    var wifiBean: WIFIBean = wiFiBean
        private set

    /**
     * Starts true when a password is stored for this network name; if still true when Connect is
     * tapped, the typed text is saved under that name.
     */
    private var rememberPassword: Boolean = false
    private var passwordShown = false

    private var tvWiFiName: TextView? = null
    private var etPassword: EditText? = null
    private var ivPas: ImageView? = null
    private var ivRememberPas: ImageView? = null
    private var tvCancel: TextView? = null
    private var tvConnect: TextView? = null
    private var llConnecting: LinearLayout? = null
    private var adContainer: FrameLayout? = null

    /**
     * Receives the untrimmed password text and the current network; nothing here dismisses the
     * dialog after it is called.
     */
    var onConnectListener: ((String, WIFIBean) -> Unit)? = null


    init {
        // The back key closes the dialog, but taps outside it do not.
        setCancelable(true)
        setCanceledOnTouchOutside(false)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_wifi_connect)
        // WRAP_CONTENT and centered gravity make the dialog take its layout's size rather than the
        // width the theme would give it.
        window?.let {
            val attributes = it.attributes
            attributes?.width = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            attributes.gravity = Gravity.CENTER
            it.attributes = attributes
        }
        initViews()
        initData()
        initListeners()
    }

    private fun initData() {
        // Throws ClassCastException for any other context; the ad is tied to the activity's
        // lifecycle, not the dialog's, and a new request is made on every initData call.
        val mainActivity = mContext as MainActivity
        mainActivity.lifecycleScope.launchWhenResumed {
            AdDisplayer.showAd(
                Advert.PASSWORD, mainActivity, adContainer, mainActivity.lifecycle,
            ) {
            }
        }
        // Resets masking and the connecting indicator on every call so a reused dialog carries no
        // state over from the previous network.
        passwordShown = false
        llConnecting?.isVisible = false
        tvWiFiName?.text = wifiBean.wifiName
        etPassword?.transformationMethod = PasswordTransformationMethod.getInstance()
        ivPas?.setImageResource(R.drawable.ic_hide_pas)
        val rememberedPassword = MMKVManager.getRememberedPassword(wifiBean.wifiName)
        // Both null and an empty string count as nothing remembered, which clears the field and
        // unticks the remember switch.
        if (rememberedPassword.isNullOrEmpty().not()) {
            etPassword?.setText(rememberedPassword)
            rememberPassword = true
        } else {
            etPassword?.setText("")
            rememberPassword = false
        }
        ivRememberPas?.setImageResource(
            if (rememberPassword) R.drawable.ic_remember_pas_select else R.drawable.ic_remember_pas_unselect
        )
    }

    private fun initViews() {
        tvWiFiName = findViewById(R.id.tvWiFiName)
        etPassword = findViewById(R.id.etPassword)
        ivPas = findViewById(R.id.ivPas)
        ivRememberPas = findViewById(R.id.ivRememberPas)
        tvCancel = findViewById(R.id.tvCancel)
        tvConnect = findViewById(R.id.tvConnect)
        llConnecting = findViewById(R.id.llConnecting)
        adContainer = findViewById(R.id.flAds)
    }

    private fun initListeners() {
        tvCancel?.setOnClickListener {
            AnalyticsTracker.logEvent("wu")
            dismiss()
        }
        with(AppUtils) {
            tvConnect?.setOnIntervalClickListener {
                AnalyticsTracker.logEvent("wo")
                // Networks whose encryption maps to WIFI_PASS skip the checks; for the rest, "   "
                // trims to empty and shows a toast, while "abc1234" trims to 7 characters and
                // returns without any message.
                if (WIFIHelper.getCipherType(wifiBean.encryption) != WIFIHelper.WifiCipherType.WIFI_PASS) {
                    if (etPassword?.text?.trim().toString().isEmpty()) {
                        mContext.showToast("Please enter the Wi Fi password")
                        return@setOnIntervalClickListener
                    }
                    // Passwords shorter than 8 characters are not submitted
                    if (etPassword?.text?.trim().toString().length < 8) {
                        return@setOnIntervalClickListener
                    }
                }
                // The saved text is untrimmed, exactly what is passed to the listener.
                if (rememberPassword) {
                    MMKVManager.saveRememberedPassword(wifiBean.wifiName, etPassword?.text.toString())
                }
                (mContext as Activity).hideKeyboard(etPassword)
                // Only initData hides this indicator again, for example through updateWifi.
                llConnecting?.isVisible = true
                onConnectListener?.invoke(etPassword?.text.toString(), wifiBean)
            }
        }
        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        etPassword?.setOnTouchListener { _, event ->
            if (event?.action == MotionEvent.ACTION_DOWN) {
                AnalyticsTracker.logEvent("wy")
            }
            false
        }
        ivPas?.setOnClickListener {
            passwordShown = !passwordShown
            if (passwordShown) {
                etPassword?.transformationMethod = HideReturnsTransformationMethod.getInstance()
                ivPas?.setImageResource(R.drawable.ic_show_pas)
            } else {
                etPassword?.transformationMethod = PasswordTransformationMethod.getInstance()
                ivPas?.setImageResource(R.drawable.ic_hide_pas)
            }
            // Moves the cursor to the end of the text after the mode switch, falling back to 0
            // when there is no text.
            etPassword?.setSelection(etPassword?.text?.length ?: 0)
        }
        ivRememberPas?.setOnClickListener {
            rememberPassword = !rememberPassword
            ivRememberPas?.setImageResource(
                if (rememberPassword) R.drawable.ic_remember_pas_select else R.drawable.ic_remember_pas_unselect
            )
        }
    }

    /**
     * Reruns the whole initData, which resets masking, the prefilled password, the indicator and
     * the remember switch, and requests another ad.
     */
    fun updateWifi(wiFiBean: WIFIBean) {
        this.wifiBean = wiFiBean
        initData()
    }

}
