/*
 * Shows an animated scan screen while it measures download speed, then shows an ad and opens a
 * result screen with the measured rate. onCreate reads a flag from the launching intent, sets the
 * texts, loads the scan advert, starts the animation and starts the download on the IO dispatcher.
 * The speed tester reports back through the listener callbacks. onCompletion and onError both show
 * the same advert, wait one second, then open one of two result activities, chosen by the flag,
 * and finish. onDestroy releases the tester and removes the app status listener.
 */
package com.brivofen.my.wifi.ui.net

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.Utils
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.wifi.Routher.safe.easy.R
import fr.bmartel.speedtest.model.SpeedTestError
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.ad.AdDisplayer
import speed.SpeedTestManager
import speed.SpeedTestResult
import listener.SpeedTestListener

class NetScanActivity : AppCompatActivity(),SpeedTestListener,Utils.OnAppStatusChangedListener{

    private var toolbar:Toolbar?=null
    private var animationView: LottieAnimationView?=null
    private var nameView: TextView?=null
    private var detailsView: TextView?=null
    /**
     * Chooses between the network test mode and the net information mode. It drives the animation
     * asset, the header texts, the analytics event and which result activity is opened.
     */
    private var isNetWorkFrom = false
    /**
     * It is created with the activity and released in onDestroy, so a test still running when the
     * screen closes is torn down with it.
     */
    private val speedTester = SpeedTestManager()

    companion object {
        // The extra key must match the one read in onCreate. The flag defaults to false, which
        // selects the net information mode.
        fun start(context: Context, isNetWorkFrom: Boolean = false) {
            context.startActivity(Intent(context,NetScanActivity::class.java).putExtra("isNetWorkFrom", isNetWorkFrom))
        }
    }

    /**
     * Both animation files load their images from the images/ asset folder and loop until the
     * activity finishes.
     */
    private fun setupAnimation(){
        animationView?.let {
            it.imageAssetsFolder = "images/"
            if (isNetWorkFrom){
                it.setAnimation("network.json")
            }else{
                it.setAnimation("net_information.json")
            }
            it.repeatCount = LottieDrawable.INFINITE
            it.playAnimation()
        }
    }

    private fun startNetSpeed(){
        // The speed tester gets the timeout and this listener before the download starts, so its
        // callbacks reach this activity.
        speedTester.setTimeout(15600)
        speedTester.setListener(this)
        lifecycleScope.launch(Dispatchers.IO) {
            // The system property speedtest.url overrides the built-in download address when it is
            // set.
            speedTester.startDownload(System.getProperty("speedtest.url", "http://ipv4.ikoula.testdebit.info/1M.iso"),2000)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        AnalyticsTracker.logEvent("qy")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_scan)
        // If the intent is null or the extra is absent, the net information mode is used.
        isNetWorkFrom = intent?.getBooleanExtra("isNetWorkFrom", false)?:false

        toolbar = findViewById(R.id.toolbar)
        animationView = findViewById(R.id.animationScan)
        nameView = findViewById(R.id.tvName)
        detailsView = findViewById(R.id.tvDetails)

        ImmersionBar.with(this)
            .titleBar(toolbar)
            .init()

        if (isNetWorkFrom){
            nameView?.text = "Network Test…"
            detailsView?.text = "Testing your phone network"
            AnalyticsTracker.logEvent("wr")
        }else if (!isNetWorkFrom) {
          nameView?.text = "loading…"
          detailsView?.text = "Testing your phone Net information"
          AnalyticsTracker.logEvent("qp1")
        }

        // The advert is loaded here so it can be ready by the time onCompletion or onError shows
        // it.
        Advert.SCAN.loadAdvert()
        setupAnimation()
        startNetSpeed()

        toolbar?.setNavigationOnClickListener {
            AnalyticsTracker.logEvent("qy")
            finish()
        }
        AppUtils.registerAppStatusChangedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        speedTester.release()
        // Undoes the registration made in onCreate.
        AppUtils.unregisterAppStatusChangedListener(this)
    }
    override fun onCompletion(result: SpeedTestResult?) {
        // Each nested launchWhenCreated suspends while the lifecycle is below CREATED. The showAd
        // callback starts the one-second delay, and only after that does navigation run.
        lifecycleScope.launchWhenCreated {
            AdDisplayer.showAd(Advert.SCAN, this@NetScanActivity, null, lifecycle) {
                lifecycleScope.launchWhenCreated {
                    delay(1000)
                    lifecycleScope.launchWhenCreated {
                        // bits per second converted to KB/s
                        val text = if (result == null) "0" else result.transferRate().divide(BigDecimal(1024 * 8)).setScale(2,BigDecimal.ROUND_HALF_DOWN).toDouble().toString()
                        if (isNetWorkFrom)
                            NetworkTestResultActivity.launch(this@NetScanActivity, text)
                        else
                            NetInformationResultActivity.start(this@NetScanActivity, text)
                        // Finishing after starting the result screen keeps the scan screen out of
                        // the back stack.
                        finish()
                    }
                }
            }
        }
    }

    /**
     * On failure the same ad-then-delay sequence runs, but "0" is always passed to the result
     * screen.
     */
    override fun onError(speedTestError: SpeedTestError?, errorMessage: String?) {
        lifecycleScope.launchWhenCreated {
            AdDisplayer.showAd(Advert.SCAN, this@NetScanActivity, null, lifecycle) {
                lifecycleScope.launchWhenCreated {
                    delay(1000)
                    lifecycleScope.launchWhenCreated {
                        if (isNetWorkFrom)
                            NetworkTestResultActivity.launch(this@NetScanActivity, "0")
                        else
                            NetInformationResultActivity.start(this@NetScanActivity, "0")
                        finish()
                    }
                }
            }
        }
    }
    /**
     * Progress updates are ignored, and the looping animation is the only sign of activity.
     */
    override fun onProgress(percent: Float,result: SpeedTestResult?) {

    }
    override fun onForeground(activity: Activity?) {

    }

    override fun onBackground(activity: Activity?) {

    }

    override fun onResume() {
        super.onResume()
    }

}
