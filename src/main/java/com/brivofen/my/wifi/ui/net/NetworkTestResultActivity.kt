/*
 * Shows the result of a network test: a video quality recommendation picked from a speed passed in
 * the launching intent, and ping times for a router entry and two other entries published by the
 * view model. onCreate first binds the views and reads the speed, then starts observing the ping
 * list, draws the recommendation, asks the view model to start its speed test when connected, and
 * wires the toolbar. Later emissions of the list rewrite the three ping labels. An advert is shown
 * in the ad container on every resume, and both exit paths log the same event.
 */
package com.brivofen.my.wifi.ui.net

import app.ad.AdDisplayer
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.adver.NetSpeedBean
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.wifi.Routher.safe.easy.R
import java.util.Collections

class NetworkTestResultActivity : AppCompatActivity() {
    /**
     * Scoped to this activity, so its list survives recreation and is delivered again to the new
     * observer.
     */
    private val viewModel: NetworkTestResultViewModel by viewModels()
    private var adsLayout: FrameLayout? = null
    private var toolbar: Toolbar? = null
    private var tvRouter: TextView? = null
    private var tvTotalGame: TextView? = null
    private var tvCommunityNetwork: TextView? = null
    private var tvVideoSpeedDetails: TextView? = null
    private var speed1: ImageView? = null
    private var line1: View? = null
    private var speed2: ImageView? = null
    private var line2: View? = null
    private var speed3: ImageView? = null
    private var line3: View? = null
    private var speed4: ImageView? = null
    /**
     * Stays 0.0 until bindViews parses the intent extra, so anything reading it must run after
     * bindViews.
     */
    private var netSpeed: Double = 0.0

    companion object Launcher {
        /**
         * Takes the speed as a string under the key "netSpeed", the same key bindViews reads. It
         * must parse as a Double, or onCreate throws.
         */
        fun launch(context: Context, netSpeed: String) {
            val intent = Intent(context, NetworkTestResultActivity::class.java)
            intent.putExtra("netSpeed", netSpeed)
            context.startActivity(intent)
        }
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        super.onBackPressed()
        // Logs the same event as the toolbar's navigation click, so both ways out of the screen
        // are counted together.
        AnalyticsTracker.logEvent("qy")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_network_test_result)
        // Must run first: every later step reads the view fields or netSpeed that it fills in.
        bindViews()
        observeSpeedList()
        showVideoRecommendation()
        setupToolbar()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to the screen requests a new advert for the same
        // container, which may be null if the layout lacks it. The completion callback is empty.
        lifecycleScope.launchWhenResumed {
            AdDisplayer.showAd(Advert.RESULT, this@NetworkTestResultActivity, adsLayout, lifecycle) {}
        }
    }

    private fun setupToolbar() {
        // Navigation logs the exit event, then closes the activity without going through
        // onBackPressed.
        toolbar?.setNavigationOnClickListener {
            AnalyticsTracker.logEvent("qy")
            finish()
        }
    }

    private fun observeSpeedList() {
        val speedList = viewModel.speedList()
        val observer = object : Observer<MutableList<NetSpeedBean>> {
            override fun onChanged(published: MutableList<NetSpeedBean>) {
                // A copy, so a redelivery after recreation still finds the router entry.
                val list = published.toMutableList()
                // Position of the router entry, -1 if the list has none
                var routerIndex = -1
                // Only the first entry with id 1 is taken as the router entry; any later one stays
                // in the list and is ranked like the others.
                var index = 0
                for (item in list) {
                    if (item.id == 1) {
                        routerIndex = index
                        break
                    }
                    index++
                }
                tvRouter?.let {
                    // A missing router entry shows the literal "-1ms" instead of a measured ping.
                    it.text = if (routerIndex == -1) "-1ms" else list[routerIndex].pingTime.toString() + "ms"
                }
                if (routerIndex != -1) {
                    // Takes the router entry out of the copy, so the sort and the two labels below
                    // only rank the remaining entries.
                    list.removeAt(routerIndex)
                }
                if (list.size > 1) {
                    // Sorting with one entry or none is skipped. Example: pings 5 (router), 40 and
                    // 70 leave [40, 70] after the removal, which sorts to [70, 40].
                    Collections.sort(list, PingTimeComparator())
                }
                tvTotalGame?.let {
                    // After the descending sort, index 1 holds the second highest ping and index 0
                    // the highest. In the example above, this label gets "40ms" and the community
                    // label "70ms". Both reads need at least two non-router entries.
                    it.text = list[1].pingTime.toString() + "ms"
                }
                tvCommunityNetwork?.let {
                    it.text = list[0].pingTime.toString() + "ms"
                }
            }
        }
        speedList.observe(this, observer)
    }

    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        tvRouter = findViewById(R.id.tvRouter)
        tvTotalGame = findViewById(R.id.tvTotalGame)
        tvCommunityNetwork = findViewById(R.id.tvCommunityNetwork)
        tvVideoSpeedDetails = findViewById(R.id.tvVideoSpeedDetails)
        speed1 = findViewById(R.id.speed1)
        line1 = findViewById(R.id.line1)
        speed2 = findViewById(R.id.speed2)
        line2 = findViewById(R.id.line2)
        speed3 = findViewById(R.id.speed3)
        line3 = findViewById(R.id.line3)
        speed4 = findViewById(R.id.speed4)
        adsLayout = findViewById(R.id.flAds)
        // Applies the ImmersionBar status bar setup, with the toolbar given as its title bar.
        ImmersionBar.with(this).titleBar(toolbar).init()
        // A missing extra becomes "0" and so 0.0, which falls into the lowest band; a string that
        // is not a number throws NumberFormatException here.
        netSpeed = (intent?.getStringExtra("netSpeed") ?: "0").toDouble()
        AnalyticsTracker.logEvent("wmm")
    }

    private fun showVideoRecommendation() {
        // Highlights the video quality steps reachable with the measured speed
        if (netSpeed - 2048.0 > 0.0) {
            tvVideoSpeedDetails?.let {
                it.text = "Accordng to your speed,We recommend 4K videos"
            }
            speed1?.let {
                it.setBackgroundResource(R.drawable.ic_net_speed_select)
            }
            line1?.let {
                it.alpha = 1.0f
            }
            speed2?.let {
                it.setImageResource(R.drawable.ic_net_speed_select)
            }
            line2?.let {
                it.alpha = 1.0f
            }
            speed3?.let {
                it.setImageResource(R.drawable.ic_net_speed_select)
            }
            line3?.let {
                it.alpha = 1.0f
            }
            speed4?.let {
                it.setImageResource(R.drawable.ic_net_speed_ok)
            }
        } else if (netSpeed - 2048.0 <= 0.0 && netSpeed - 1024.0 >= 0.0) {
            tvVideoSpeedDetails?.let {
                it.text = "Accordng to your speed,We recommend 1080P videos"
            }
            speed1?.let {
                it.setBackgroundResource(R.drawable.ic_net_speed_select)
            }
            line1?.let {
                it.alpha = 1.0f
            }
            speed2?.let {
                it.setImageResource(R.drawable.ic_net_speed_select)
            }
            line2?.let {
                it.alpha = 1.0f
            }
            speed3?.let {
                it.setImageResource(R.drawable.ic_net_speed_ok)
            }
            line3?.let {
                it.alpha = 0.3f
            }
            speed4?.let {
                it.setImageResource(R.drawable.ic_net_speed_unselect)
            }
        } else if (netSpeed - 1024.0 < 0.0 && netSpeed - 20.0 >= 0.0) {
            tvVideoSpeedDetails?.let {
                it.text = "Accordng to your speed,We recommend 720P videos"
            }
            speed1?.let {
                it.setBackgroundResource(R.drawable.ic_net_speed_select)
            }
            line1?.let {
                it.alpha = 1.0f
            }
            speed2?.let {
                it.setImageResource(R.drawable.ic_net_speed_ok)
            }
            line2?.let {
                it.alpha = 0.3f
            }
            speed3?.let {
                it.setImageResource(R.drawable.ic_net_speed_unselect)
            }
            line3?.let {
                it.alpha = 0.3f
            }
            speed4?.let {
                it.setImageResource(R.drawable.ic_net_speed_unselect)
            }
        } else {
            // Reached for anything under 20, for 0.0 from a missing extra, and for NaN, since
            // every comparison above is false for NaN.
            tvVideoSpeedDetails?.let {
                it.text = "Accordng to your speed,We recommend 360P videos"
            }
            speed1?.let {
                it.setBackgroundResource(R.drawable.ic_net_speed_ok)
            }
            line1?.let {
                it.alpha = 0.3f
            }
            speed2?.let {
                it.setImageResource(R.drawable.ic_net_speed_unselect)
            }
            line2?.let {
                it.alpha = 0.3f
            }
            speed3?.let {
                it.setImageResource(R.drawable.ic_net_speed_unselect)
            }
            line3?.let {
                it.alpha = 0.3f
            }
            speed4?.let {
                it.setImageResource(R.drawable.ic_net_speed_unselect)
            }
        }
        // Without a connection the test is never started, so the ping labels show only what the
        // view model's list already holds, or the layout text if it holds nothing.
        if (!WIFIHelper.isConnected()) {
            return
        }
        viewModel.startSpeedTest()
    }

    // Orders entries by ping time, highest first
    private class PingTimeComparator : Comparator<NetSpeedBean> {
        /**
         * Arguments are swapped to sort in descending order: pings 40 and 70 compare as 70 before
         * 40.
         */
        override fun compare(o1: NetSpeedBean, o2: NetSpeedBean): Int {
            return compareValues(o2.pingTime, o1.pingTime)
        }
    }
}
