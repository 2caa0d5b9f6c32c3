/*
 * Shows the outcome of a Wi-Fi connection attempt passed in through the launching intent, and lets
 * the user leave with a result telling the caller whether to open the VPN page. onCreate reads the
 * extras and binds views, then fills in the success or failure state, then wires clicks, so both
 * the display and the listeners depend on connectSuccess and wifiName being set in initViews
 * first. The network-information and network-test buttons open NetScanActivity only when the
 * attempt succeeded and WIFIHelper still reports a connection. An ad is requested into the ad
 * container each time the screen resumes.
 */
package com.brivofen.my.wifi.ui.wifi

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.ad.AdDisplayer
import app.util.AppUtils
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.ui.net.NetScanActivity
import com.wifi.Routher.safe.easy.R

class WiFiConnectResultActivity : AppCompatActivity() {

    /**
     * Set from the "isConnectSuccess" extra; it picks the icons, text and analytics event, gates
     * the network buttons, and decides whether tapping the top icon just closes or asks the caller
     * for the VPN page.
     */
    private var connectSuccess = false
    private var wifiName = ""

    private var adContainer: FrameLayout? = null
    private var tvNetWorkTest: TextView? = null
    private var tvNetInformation: TextView? = null
    private var ivWifiResult: ImageView? = null
    private var tvWifiName: TextView? = null
    private var tvResult: TextView? = null
    private var ivResult: ImageView? = null
    private var toolbar: Toolbar? = null
    private var tvVpn: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wifi_connect_result)
        initViews()
        updateResultView()
        initListeners()
    }

    private fun initViews() {
        // A missing intent or extra falls back to a failed attempt and an empty name, so the
        // screen shows the failure state with a blank title.
        connectSuccess = intent?.getBooleanExtra("isConnectSuccess", false) ?: false
        wifiName = intent?.getStringExtra("wifiName") ?: ""

        adContainer = findViewById(R.id.flAds)
        tvNetWorkTest = findViewById(R.id.tvNetWorkTest)
        tvNetInformation = findViewById(R.id.tvNetInformation)
        ivWifiResult = findViewById(R.id.ivWifiResult)
        tvWifiName = findViewById(R.id.tvWifiName)
        tvResult = findViewById(R.id.tvResult)
        ivResult = findViewById(R.id.ivResult)
        toolbar = findViewById(R.id.toolbar)
        tvVpn = findViewById(R.id.tvVpn)

        // Pads the toolbar below the status bar, so it must run after the toolbar has been looked
        // up.
        ImmersionBar.with(this)
            .titleBar(toolbar)
            .init()
    }

    private fun updateResultView() {
        tvWifiName?.text = wifiName
        // Exactly one branch runs because connectSuccess is a Boolean; each branch logs its own
        // event ("wd" for success, "wf" for failure).
        if (connectSuccess) {
            AnalyticsTracker.logEvent("wd")
            ivWifiResult?.setImageResource(R.drawable.ic_wifi_return)
            tvResult?.text = "Link Successfully"
            ivResult?.setImageResource(R.drawable.ic_wifi_success)
        } else if (!connectSuccess) {
            AnalyticsTracker.logEvent("wf")
            ivWifiResult?.setImageResource(R.drawable.ic_wifi_fail_again)
            tvResult?.text = "Link Fail"
            ivResult?.setImageResource(R.drawable.ic_wifi_fail)
        }
    }

    private fun initListeners() {
        with(AppUtils) {
            // The result is set before finish so the caller receives it; false tells the caller
            // not to open the VPN page.
            tvVpn?.setOnIntervalClickListener {
                AnalyticsTracker.logEvent("xji_2")
                val resultIntent = Intent()
                resultIntent.putExtra("isOpenVpnPageKey", false)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
            tvNetInformation?.setOnIntervalClickListener {
                // Both checks must pass: the recorded attempt succeeded and a connection exists
                // right now, so if Wi-Fi dropped after success the toast is shown instead.
                if (connectSuccess && WIFIHelper.isConnected()) {
                    NetScanActivity.start(this@WiFiConnectResultActivity)
                } else this@WiFiConnectResultActivity.showToast("Please connect Wi Fi first")
            }
            tvNetWorkTest?.setOnIntervalClickListener {
                if (connectSuccess && WIFIHelper.isConnected()) {
                    // Same gate as the information button; the only difference is the extra true
                    // passed to NetScanActivity.start.
                    NetScanActivity.start(this@WiFiConnectResultActivity, true)
                } else this@WiFiConnectResultActivity.showToast("Please connect Wi Fi first")
            }
        }
        toolbar?.setNavigationOnClickListener {
            AnalyticsTracker.logEvent("qy")
            finish()
        }
        // On success it finishes without setting a result, so the caller gets RESULT_CANCELED and
        // no data; only failure returns the VPN request.
        ivWifiResult?.setOnClickListener {
            if (connectSuccess) {
                finish()
            } else {
                // On failure the caller is asked to open the VPN page
                val resultIntent = Intent()
                resultIntent.putExtra("isOpenVpnPageKey", true)
                setResult(RESULT_OK, resultIntent)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // A new coroutine is launched on every onResume, so the ad request repeats each time the
        // user returns to this screen.
        lifecycleScope.launchWhenResumed {
            AdDisplayer.showAd(
                Advert.RESULT, this@WiFiConnectResultActivity, adContainer, lifecycle,
            ) {
            }
        }
    }

    /**
     * Logs the same "qy" event as the toolbar back arrow, so both ways out are counted alike.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AnalyticsTracker.logEvent("qy")
    }

    companion object

}
