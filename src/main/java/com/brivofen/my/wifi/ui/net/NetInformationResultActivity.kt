/*
 * Shows a network check result: a speed string from the launching Intent picks one of five tiers,
 * and each tier switches the scenario icons between selected and unselected drawables and sets the
 * recommendation blocks to full or half opacity. After that, the IP, link speed, MAC and SSID are
 * filled in, either at once if fine location is already granted or from the permission launcher's
 * callback. onCreate binds the views first, then applies the speed, then wires navigation. A
 * result ad is requested each time the screen resumes.
 */
package com.brivofen.my.wifi.ui.net

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.ad.AdDisplayer
import app.util.AppUtils
import util.MacAddressHelper
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.wifi.Routher.safe.easy.R

/**
 * 网络信息检测结果页 Activity
 *
 * 负责：
 * - 展示当前 Wi-Fi 相关网络信息
 * - 根据网络速度渲染不同场景图标与推荐入口
 * - 发起运行时权限申请并刷新网络状态
 */
class NetInformationResultActivity : AppCompatActivity() {

    /**
     * 顶部工具栏，托管返回按钮
     */
    private var toolbar: Toolbar? = null

    /**
     * 顶部大号实时网速文本
     */
    private var netSpeedView: TextView? = null

    /**
     * 日常上网场景图标
     */
    private var infoIcon: ImageView? = null

    /**
     * 日常上网推荐底色色块
     */
    private var infoView: View? = null

    /**
     * Wi-Fi 场景图标
     */
    private var wifiIcon: ImageView? = null

    /**
     * Wi-Fi 推荐底色色块
     */
    private var wifiView: View? = null

    /**
     * 游戏模式场景图标
     */
    private var gameIcon: ImageView? = null

    /**
     * 游戏模式推荐底色色块
     */
    private var gameView: View? = null

    /**
     * 视频模式场景图标
     */
    private var videoIcon: ImageView? = null

    /**
     * 结果页广告容器
     */
    private var adsLayout: FrameLayout? = null

    /**
     * Wi-Fi SSID 展示文本
     */
    private var wifiNameView: TextView? = null

    /**
     * 链路协商速率展示文本
     */
    private var linkSpeedView: TextView? = null

    /**
     * IP 地址展示文本
     */
    private var ipView: TextView? = null

    /**
     * MAC 地址展示文本
     */
    private var macView: TextView? = null

    /**
     * Intent 传入的网络速度（KB/s）
     */
    private var speedValue: Double = 0.0

    /**
     * 系统定位权限申请回调
     */
    private val permissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                // If fine location is denied, the info fields keep their layout contents. No new
                // request is made until applyNetSpeed runs again on the next onCreate.
                updateNetworkInfo()
            }
        }

    /**
     * 页面入口初始化，加载布局并绑定控件
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_net_information)

        // bindViews must come before applyNetSpeed, because every view update uses a safe call on
        // these fields; while the fields are still null, those calls silently do nothing.
        bindViews()
        applyNetSpeed()
        setupNavigation()
    }

    /**
     * 页面回到前台时展示结果页广告
     */
    override fun onResume() {
        super.onResume()
        // The block waits until the lifecycle is at least RESUMED. Since it is launched from
        // onResume, a new ad request starts on every return to the foreground.
        lifecycleScope.launchWhenResumed {
            AdDisplayer.showAd(Advert.RESULT, this@NetInformationResultActivity, adsLayout, this@NetInformationResultActivity.lifecycle) {

            }
        }
    }

    /**
     * 查找布局中需要交互的视图引用
     */
    private fun bindViews() {
        toolbar = findViewById(R.id.toolbar)
        netSpeedView = findViewById(R.id.tvNetSpeed)
        infoIcon = findViewById(R.id.ivInfo)
        infoView = findViewById(R.id.infoView)
        wifiIcon = findViewById(R.id.ivWifi)
        wifiView = findViewById(R.id.wifiView)
        gameIcon = findViewById(R.id.ivGame)
        gameView = findViewById(R.id.gameView)
        videoIcon = findViewById(R.id.ivVideo)
        adsLayout = findViewById(R.id.flAds)
        wifiNameView = findViewById(R.id.tvWifiName)
        linkSpeedView = findViewById(R.id.tvLinkSpeed)
        ipView = findViewById(R.id.tvIp)
        macView = findViewById(R.id.tvMac)
        // The toolbar must already be found here, because ImmersionBar uses it as the title bar
        // under the status bar.
        ImmersionBar.with(this).titleBar(toolbar).init()
        // This event is logged once per onCreate, so it also fires again when the activity is
        // recreated.
        AnalyticsTracker.logEvent("we")
    }

    /**
     * 读取 Intent 中的网络速度，映射不同场景推荐状态
     */
    private fun applyNetSpeed() {
        val intentNetSpeed = intent?.getStringExtra("netSpeed") ?: "0"
        speedValue = intentNetSpeed.toDouble()
        // Branches are checked in order, and their bounds meet without overlap. For example,
        // "1500" gives 1500.0, and 1024 <= 1500.0 <= 2048 selects the second branch. Exactly 2048
        // also lands there, because the first test is strictly greater. Values below 1, including
        // negatives, fall to else.
        when {
            speedValue - 2048 > 0 -> {
                // The number comes from the Double's string form, so an input of "1500" shows as
                // "1500.0KB/s".
                netSpeedView?.text = "${speedValue}KB/s"
                infoIcon?.setBackgroundResource(R.drawable.ic_info_select)
                wifiIcon?.setBackgroundResource(R.drawable.ic_speed_wifi_select)
                gameIcon?.setBackgroundResource(R.drawable.ic_game_select)
                videoIcon?.setBackgroundResource(R.drawable.ic_video_select)
                infoView?.alpha = 1f
                wifiView?.alpha = 1f
                gameView?.alpha = 1f
            }
            // In this tier only the video icon is unselected, and the game block is dimmed to 0.5.
            speedValue - 2048 <= 0 && speedValue - 1024 >= 0 -> {
                netSpeedView?.text = "${speedValue}KB/s"
                infoIcon?.setBackgroundResource(R.drawable.ic_info_select)
                wifiIcon?.setBackgroundResource(R.drawable.ic_speed_wifi_select)
                gameIcon?.setBackgroundResource(R.drawable.ic_game_select)
                videoIcon?.setBackgroundResource(R.drawable.ic_video_unselect)
                infoView?.alpha = 1f
                wifiView?.alpha = 1f
                gameView?.alpha = 0.5f
            }
            // Between 50 and under 1024 KB/s, only the info scenario stays fully recommended.
            speedValue - 1024 < 0 && speedValue - 50 >= 0 -> {
                netSpeedView?.text = "${speedValue}KB/s"
                infoIcon?.setBackgroundResource(R.drawable.ic_info_select)
                wifiIcon?.setBackgroundResource(R.drawable.ic_speed_wifi_select)
                gameIcon?.setBackgroundResource(R.drawable.ic_game_unselect)
                videoIcon?.setBackgroundResource(R.drawable.ic_video_unselect)
                infoView?.alpha = 1f
                wifiView?.alpha = 0.5f
                gameView?.alpha = 0.5f
            }
            // Between 1 and under 50 KB/s, every icon except info is unselected, and all three
            // blocks are dimmed.
            speedValue - 50 < 0 && speedValue - 1 >= 0 -> {
                netSpeedView?.text = "${speedValue}KB/s"
                infoIcon?.setBackgroundResource(R.drawable.ic_info_select)
                wifiIcon?.setBackgroundResource(R.drawable.ic_speed_wifi_unselect)
                gameIcon?.setBackgroundResource(R.drawable.ic_game_unselect)
                videoIcon?.setBackgroundResource(R.drawable.ic_video_unselect)
                infoView?.alpha = 0.5f
                wifiView?.alpha = 0.5f
                gameView?.alpha = 0.5f
            }
            else -> {
                // This branch prints the literal "0KB/s" instead of the value, so an input of 0.5
                // is also shown as zero.
                netSpeedView?.text = "0KB/s"
                infoIcon?.setBackgroundResource(R.drawable.ic_info_unselect)
                wifiIcon?.setBackgroundResource(R.drawable.ic_speed_wifi_unselect)
                gameIcon?.setBackgroundResource(R.drawable.ic_game_unselect)
                videoIcon?.setBackgroundResource(R.drawable.ic_video_unselect)
                infoView?.alpha = 0.5f
                wifiView?.alpha = 0.5f
                gameView?.alpha = 0.5f
            }
        }

        // The permission check runs only after the tier rendering, so the speed UI appears whether
        // or not location is granted.
        if (AppUtils.isFineLocationGranted()) {
            updateNetworkInfo()
        } else {
            permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION))
        }
    }

    /**
     * 刷新 IP、MAC、Wi-Fi 名称等基础网络信息展示
     */
    private fun updateNetworkInfo() {
        ipView?.text = WIFIHelper.getIpAddress()
        // The link-speed source depends on the API level: 30 and above reads
        // maxSupportedRxLinkSpeedMbps, 29 reads rxLinkSpeedMbps, and older versions read
        // linkSpeed. All three values are in Mbps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            linkSpeedView?.text = "${WIFIHelper.getWifiManager()?.connectionInfo?.maxSupportedRxLinkSpeedMbps}Mb"
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            linkSpeedView?.text = "${WIFIHelper.getWifiManager()?.connectionInfo?.rxLinkSpeedMbps}Mb"
        } else {
            linkSpeedView?.text = "${WIFIHelper.getWifiManager()?.connectionInfo?.linkSpeed}Mb"
        }
        macView?.text = MacAddressHelper.getMacAddress(this)
        // Android returns the SSID only when location permission is held, which is why this method
        // runs only on the granted path.
        wifiNameView?.text = WIFIHelper.getConnectedSsid()
    }

    /**
     * 绑定工具栏返回行为
     */
    private fun setupNavigation() {
        toolbar?.setNavigationOnClickListener {
            // finish closes the screen without setting a result for the caller.
            finish()
        }
    }

    /**
     * 提供静态跳转入口
     */
    companion object {

        /**
         * 启动网络信息结果页
         */
        fun start(context: Context, netSpeed: String) {
            // netSpeed travels as a String and is parsed as a Double in applyNetSpeed, so callers
            // must pass a plain number in KB/s.
            val intent = Intent(context, NetInformationResultActivity::class.java)
            intent.putExtra("netSpeed", netSpeed)
            context.startActivity(intent)
        }
    }
}
