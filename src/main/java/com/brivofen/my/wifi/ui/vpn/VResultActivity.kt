/*
 * Shows the outcome of a VPN connect or disconnect, displays an ad in its container, and offers
 * two shortcuts into NetScanActivity. Callers launch it through start, which puts the state and
 * server address into the Intent. updateResult copies them into companion fields and fills the
 * views, so initViews must run first. Both shortcuts open the scan screen only while WIFIHelper is
 * ready and reports a connection; otherwise they show a toast.
 */
package com.brivofen.my.wifi.ui.vpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import app.ad.AdDisplayer
import app.util.AppUtils.setOnIntervalClickListener
import app.util.AppUtils.showToast
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.ui.net.NetScanActivity
import com.wifi.Routher.safe.easy.R

class VResultActivity : AppCompatActivity() {

    private var toolbar: Toolbar? = null
    private var resultIcon: ImageView? = null
    private var resultText: TextView? = null
    private var addressText: TextView? = null
    private var netInfoLayout: ConstraintLayout? = null
    private var netTestLayout: ConstraintLayout? = null
    private var adContainer: FrameLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_v_result)
        initViews()
        updateResult()
        bindClicks()
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the activity resumes, so the ad request repeats after returning from
        // NetScanActivity or any other screen; the coroutine is tied to the lifecycle scope.
        lifecycleScope.launchWhenResumed {
            AdDisplayer.showAd(
                Advert.VRSULT, this@VResultActivity,
                adContainer, lifecycle
            ) { }
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        resultIcon = findViewById(R.id.ivResult)
        resultText = findViewById(R.id.tvResult)
        addressText = findViewById(R.id.tvAddress)
        netInfoLayout = findViewById(R.id.llNetInformation)
        netTestLayout = findViewById(R.id.llNetWorkTest)
        adContainer = findViewById(R.id.flAds)

        ImmersionBar.with(this)
            .titleBar(toolbar)
            .init()
    }

    private fun updateResult() {
        // A missing Intent or extra counts as disconnected with an empty address.
        isConnected = intent?.getBooleanExtra("isConnectKey", false) ?: false
        address = intent?.getStringExtra("address").orEmpty()
        // Each branch logs its own event before setting the text and icon.
        if (isConnected) {
            AnalyticsTracker.logEvent("xin_5")
            resultText?.text = "Successful Connection"
            resultIcon?.setBackgroundResource(R.drawable.ic_wifi_success)
        } else {
            AnalyticsTracker.logEvent("xin_6")
            resultText?.text = "Successful Disconnection"
            resultIcon?.setBackgroundResource(R.drawable.ic_wifi_fail)
        }
        addressText?.text = address
    }

    private fun bindClicks() {
        toolbar?.setNavigationOnClickListener { finish() }
        netInfoLayout?.let { layout ->
            layout.setOnIntervalClickListener {
                if (WIFIHelper.ready && WIFIHelper.isConnected()) {
                    NetScanActivity.start(this)
                } else {
                    showToast("Please connect Wi Fi first")
                }
            }
        }
        netTestLayout?.let { layout ->
            layout.setOnIntervalClickListener {
                if (WIFIHelper.ready && WIFIHelper.isConnected()) {
                    // Same readiness and connection check as the info shortcut; the extra true
                    // argument is what distinguishes this entry into NetScanActivity.
                    NetScanActivity.start(this, true)
                } else {
                    showToast("Please connect Wi Fi first")
                }
            }
        }
    }

    /**
     * Companion fields outlive the activity instance, so they keep the last shown result until the
     * next updateResult overwrites them.
     */
    companion object {
        private var isConnected = false
        private var address = ""

        /**
         * Builds the Intent with the same extra keys that updateResult reads back.
         */
        fun start(context: Context, isConnect: Boolean, address: String) {
            context.startActivity(Intent(context, VResultActivity::class.java).apply {
                putExtra("isConnectKey", isConnect)
                putExtra("address", address)
            })
        }
    }
}
