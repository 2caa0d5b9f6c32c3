/*
 * Shows a two-page ViewPager2, with the WIFI page at position 0 and the VPN page at 1, switched
 * only through the two tab icons, plus a guide overlay that leads the user to connect the VPN. The
 * guide appears at launch when MMKVManager.isInstallReferrer is set, or once on back press.
 * Showing it wires the overlay buttons and starts a five-second countdown, after which skip can
 * hide it. The action button gets VPN permission through VpnService.prepare, then hides the guide,
 * moves to the VPN tab and calls viewModel.connect(). setCurrentTab keeps the page and both icon
 * images in step.
 */
package com.brivofen.my.wifi.ui.main

import android.annotation.SuppressLint
import android.graphics.Color
import android.net.VpnService
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.github.shadowsocks.bg.BaseService.State
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.manager.VpnGuard
import com.brivofen.my.wifi.ui.vpn.VpnFragment
import com.brivofen.my.wifi.ui.vpn.VpnViewModel
import com.brivofen.my.wifi.ui.wifi.WIFIFragment
import com.wifi.Routher.safe.easy.R

import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private var viewPager: ViewPager2? = null
    private var wifiIcon: ImageView? = null
    private var vpnIcon: ImageView? = null
    private var skipButton: TextView? = null
    private var actionButton: TextView? = null
    private var guideGroup: Group? = null
    private var guideBackground: View? = null
    /**
     * Held only in memory, so it is false again whenever the activity is recreated.
     */
    private var guideShown = false
    /**
     * Caches page fragments by position, so createFragment hands back the same instance on a
     * repeat request.
     */
    val fragments by lazy { SparseArray<Fragment>() }
    private val viewModel by viewModels<VpnViewModel>()

    /**
     * Registered as a field because launchers must exist before the activity starts. A cancelled
     * prompt does nothing and leaves the overlay up.
     */
    private val vpnPermissionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            AnalyticsTracker.logEvent("xin_4")
            guideGroup?.visibility = View.GONE
            setCurrentTab(false)
            viewModel.connect()
        }
    }

    companion object {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        initViews()
        maybeShowGuide()
        setupTabClicks()
    }

    /**
     * The guide shows only for a flagged install and only once per activity instance.
     */
    private fun maybeShowGuide() {
        if (!MMKVManager.isInstallReferrer) {
            return
        }
        if (guideShown) {
            return
        }
        showGuide()
    }

    private fun initViews() {
        ImmersionBar.with(this).navigationBarColor(R.color.color_28c193).init()
        viewPager = findViewById(R.id.vp)
        wifiIcon = findViewById(R.id.ivWifi)
        vpnIcon = findViewById(R.id.ivVpn)
        skipButton = findViewById(R.id.skip_guide)
        actionButton = findViewById(R.id.action_guide)
        guideGroup = findViewById(R.id.group_guide)
        guideBackground = findViewById(R.id.bg_guide)
        // Swiping is off, so the page changes only through setCurrentTab or setCurrentItem.
        viewPager?.isUserInputEnabled = false
        viewPager?.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = 2

            override fun createFragment(position: Int): Fragment {
                // The lambda is invoked at once: on a cache miss it builds the page's fragment and
                // stores it before returning it.
                return fragments.get(position) ?: {
                    val fragment = if (position == 0) WIFIFragment.newInstance() else VpnFragment.newInstance()
                    fragments.put(position, fragment)
                    fragment
                }()
            }
        }
        // With only two pages, this keeps the other page alive.
        viewPager?.offscreenPageLimit = 1
        viewPager?.setCurrentItem(0)
    }

    private fun setupTabClicks() {
        wifiIcon?.setOnClickListener(::onWifiTabClick)
        vpnIcon?.setOnClickListener(::onVpnTabClick)
    }

    /**
     * For example, setCurrentTab(false) shows page 1, sets the WIFI icon to unchecked and sets the
     * VPN icon to selected.
     */
    fun setCurrentTab(isWifiTab: Boolean) {
        if (isWifiTab) {
            viewPager?.setCurrentItem(0)
            wifiIcon?.setImageResource(R.drawable.ic_wifi_select)
            vpnIcon?.setImageResource(R.drawable.ic_v_unselect)
        } else {
            viewPager?.setCurrentItem(1)
            wifiIcon?.setImageResource(R.drawable.ic_wifi_unchecked)
            vpnIcon?.setImageResource(R.drawable.ic_v_select)
        }
    }

    private fun onActionClick(view: View) {
        // prepare returns an Intent when the user must grant consent and null when consent is
        // already held.
        VpnService.prepare(this)?.let {
            AnalyticsTracker.logEvent("xin_3")
            vpnPermissionLauncher.launch(it)
        } ?: run {
            guideGroup?.visibility = View.GONE
            setCurrentTab(false)
            viewModel.connect()
        }
    }

    private fun onWifiTabClick(view: View) {
        if (viewPager?.currentItem == 0) {
            return
        }
        // After 100 ms it refuses to switch while a connect or disconnect job runs, so the VPN tab
        // stays in view during those operations.
        lifecycleScope.launch {
            delay(100)
            if (viewModel.disconnectJob?.isActive == true || viewModel.connectJob?.isActive == true) {
                return@launch
            }
            setCurrentTab(true)
        }
    }

    private fun onVpnTabClick(view: View) {
        AnalyticsTracker.logEvent("xji_2")
        if (viewPager?.currentItem == 1) {
            return
        }
        setCurrentTab(false)
    }

    private fun onSkipClick(view: View) {
        // While counting, the label reads "Skip(n)", so clicks are ignored until the countdown
        // ends.
        if (skipButton?.text == "Skip") {
            guideGroup?.visibility = View.GONE
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Shown at most once, for referred users who are not connected, and only when the back
        // guide is enabled.
        if (!VpnGuard.hasShownBackGuide() && MMKVManager.isReferred && viewModel.state != State.Connected && VpnGuard.isBackGuideEnabled()) {
            showGuide()
            VpnGuard.markBackGuideShown(true)
            return
        }
        // super is never called, so back sends the task to the background and never finishes the
        // activity.
        moveTaskToBack(true)
    }

    private fun showGuide() {
        guideBackground?.setOnClickListener(::onBackgroundClick)
        guideGroup?.visibility = View.VISIBLE
        // Set here so that later maybeShowGuide calls skip the guide.
        guideShown = true
        actionButton?.setOnClickListener(::onActionClick)
        skipButton?.setOnClickListener(::onSkipClick)
        startCountdown()
    }

    fun refreshState() {
        // Delegates to the view model's cancelConnecting.
        viewModel.cancelConnecting()
    }

    private fun startCountdown() {
        // 启动5秒倒计时
        var countdown = 5
        // Trace: the label shows Skip(5), and each second it drops by one. When the counter
        // reaches 0, the label becomes "Skip" and is restyled. cancel() then ends the loop.
        lifecycleScope.launch {
            while (isActive) {
                skipButton?.text = "Skip(${countdown})"
                delay(1000)
                countdown--
                // 如果倒计时结束
                if (countdown == 0) {
                    skipButton?.text = "Skip"
                    skipButton?.setTextColor(Color.parseColor("#E0000000"))
                    skipButton?.setBackgroundResource(R.drawable.bg_skip_over)
                    // 停止循环
                    cancel()
                }
            }
        }
    }

    // Swallows clicks on the guide overlay background
    private fun onBackgroundClick(view: View) {}
}
