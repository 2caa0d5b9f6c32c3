/*
 * Shows the device's Wi-Fi state and a list of nearby networks, and takes the user from picking a
 * network, through a password dialog, to a connection result page. A broadcast receiver and the
 * location-permission check both lead into refreshConnectionState, which rewrites the header views
 * and starts a scan; scan broadcasts refill the list adapter. Tapping a network may first go
 * through an overlay-permission dialog, then opens the password dialog in one of two connect
 * modes. Either mode ends in launchResultPage, which shows an ad before opening the result
 * activity. Views are bound in onViewCreated before the first refresh, and the receiver and
 * dialogs are released in onDestroyView.
 */
package com.brivofen.my.wifi.ui.wifi

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.PermissionUtils
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.ActivityManager
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.ui.main.MainActivity
import com.brivofen.my.wifi.ui.net.NetScanActivity
import app.ad.AdDisplayer
import app.util.AppUtils
import app.util.AppUtils.setOnIntervalClickListener
import app.util.AppUtils.showToast
import app.wifi.ui.WifiDialog
import app.wifi.ui.WifiListAdapter
import com.wifi.Routher.safe.easy.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class WIFIFragment : Fragment() {

    /**
     * The ViewModel is scoped to this fragment and holds the chosen network, the connecting flag
     * and the scanned list that the receiver, click handlers and dialogs all read.
     */
    private val viewModel by viewModels<WIFIViewModel>()
    private val wifiAdapter by lazy { WifiListAdapter() }

    private var wifiLayout: LinearLayout? = null
    private var connectWifiLayout: LinearLayout? = null

    private var wifiList: RecyclerView? = null
    private var noWifiImage: ImageView? = null

    private var adLayout: FrameLayout? = null

    private var connectText: TextView? = null
    private var nameText: TextView? = null
    private var connectIcon: ImageView? = null
    private var netInfoText: TextView? = null
    private var netTestText: TextView? = null
    private var vpnText: TextView? = null
    private var tagText: TextView? = null
    private var connectNameText: TextView? = null

    private var systemDialog: WifiDialog? = null
    private var passwordDialog: WiFiPasDialog? = null

    /**
     * Holds the connect mode last passed to showWiFiPasDialog, so the result-page callback can
     * reopen the password dialog in the same mode; true selects connectNetwork and false selects
     * connectWiFi.
     */
    private var lastConnectFlag: Boolean? = false

    /**
     * Lets one ad callback open the result page per connect attempt: the connect listener sets it
     * to true, and the ad callback clears it after launching, so a second callback before the next
     * attempt opens nothing.
     */
    private var canLaunchResult: Boolean = true

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts, as
     * the Activity Result API requires.
     */
    private val permissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The callback ignores whether the permission was granted and refreshes the views
            // either way.
            refreshConnectionState()
        }

    /**
     * Handles the return from the connect result page, and anything other than RESULT_OK with data
     * does nothing. If isOpenVpnPageKey is true, the password dialog reopens for the last chosen
     * network in the lastConnectFlag mode; otherwise the main activity switches tabs via
     * setCurrentTab(false).
     */
    private val resultLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK && it.data != null) {
                val data = it.data!!
                if (data.getBooleanExtra("isOpenVpnPageKey", false)) {
                    // With no chosen network there is nothing to reopen, so the result is dropped.
                    if (viewModel.choiceBean == null) return@registerForActivityResult
                    val flag: Boolean = lastConnectFlag == true
                    val bean: WIFIBean = viewModel.choiceBean!!
                    showWiFiPasDialog(flag, bean)
                    return@registerForActivityResult
                }
                (requireActivity() as MainActivity).setCurrentTab(false)
            }
        }

    /**
     * Handles the three actions added in registerWifiReceiver and turns each one into a view
     * refresh or a list update.
     */
    private val wifiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                    // A missing state extra reads as 0, and the intermediate states fall through.
                    // Only the fully disabled and fully enabled states trigger a refresh.
                    when (
                        intent?.getIntExtra(
                            WifiManager.EXTRA_WIFI_STATE,
                            0
                        )
                    ) {
                        WifiManager.WIFI_STATE_DISABLED -> {
                            refreshWifiStatus()
                        }
                        WifiManager.WIFI_STATE_ENABLED -> {
                            refreshWifiStatus()
                        }
                    }
                }
                WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
                    when (
                        intent?.getParcelableExtra<NetworkInfo?>(
                            WifiManager.EXTRA_NETWORK_INFO
                        )?.state
                    ) {
                        // The view-model flag and WIFIHelper.ready are set together, so
                        // refreshConnectionState and the click handlers see the same connected
                        // state. Other network states, such as connecting, are ignored.
                        NetworkInfo.State.CONNECTED -> {
                            viewModel.isConnecting = true
                            WIFIHelper.ready = true
                            refreshWifiStatus()
                        }
                        NetworkInfo.State.DISCONNECTED -> {
                            viewModel.isConnecting = false
                            WIFIHelper.ready = false
                            refreshWifiStatus()
                        }
                        else -> {}
                    }
                }
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
                    // The list is replaced from the view model's scannedWifis on every scan
                    // broadcast.
                    wifiAdapter.updateData(viewModel.scannedWifis)
                }
            }
        }
    }

    /**
     * Every broadcast path re-runs the permission check, so a revoked location permission is
     * requested again before the views are rewritten.
     */
    private fun refreshWifiStatus() {
        checkPermissionAndRefresh()
    }

    /**
     * Reading the property creates the ViewModel now, not on first use by a listener or broadcast.
     */
    private fun initViewModel() {
        viewModel
    }

    private fun initListeners() {
        vpnText?.setOnIntervalClickListener {
            AnalyticsTracker.logEvent("xji_2")
            (requireActivity() as MainActivity).setCurrentTab(false)
        }
        // Both network tools need the view-model flag and a live WIFIHelper connection; failing
        // either check shows the toast instead.
        netInfoText?.setOnIntervalClickListener {
            AnalyticsTracker.logEvent("qu")
            if (viewModel.isConnecting) {
                if (WIFIHelper.isConnected()) {
                    NetScanActivity.start(requireContext())
                    return@setOnIntervalClickListener
                }
            }
            requireContext().showToast("Please connect Wi Fi first")
        }
        netTestText?.setOnIntervalClickListener {
            AnalyticsTracker.logEvent("qi")
            if (viewModel.isConnecting) {
                if (WIFIHelper.isConnected()) {
                    NetScanActivity.start(requireContext(), true)
                    return@setOnIntervalClickListener
                }
            }
            requireContext().showToast("Please connect Wi Fi first")
        }
        // The tapped row becomes viewModel.choiceBean, which the result launcher later uses to
        // reopen the dialog. On Android 10 and later without overlay permission, the system dialog
        // comes first; in every other case the password dialog opens in connectWiFi mode (flag
        // false).
        wifiAdapter.setOnItemClickListener { _, _, position ->
            AnalyticsTracker.logEvent("qo")
            viewModel.choiceBean = wifiAdapter.data[position]
            viewModel.choiceBean?.let { bean ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (!Settings.canDrawOverlays(requireContext())) {
                        showWiFiSystemDialog(bean)
                        return@setOnItemClickListener
                    }
                    showWiFiPasDialog(false, bean)
                } else {
                    showWiFiPasDialog(false, bean)
                }
            }
        }
    }

    /**
     * The dialog is built once and reused, but its listener is replaced on each call so it acts on
     * the latest bean. Accepting requests overlay permission, and the grant result picks the
     * connect mode: granted keeps connectWiFi (false) and denied switches to connectNetwork
     * (true).
     */
    private fun showWiFiSystemDialog(bean: WIFIBean) {
        if (systemDialog == null) {
            systemDialog = WifiDialog(requireContext())
        }
        systemDialog?.setListener {
            if (it == true) {
                PermissionUtils.requestDrawOverlays(object : PermissionUtils.SimpleCallback {
                    override fun onGranted() {
                        showPasswordDialogFor(false, bean)
                    }

                    override fun onDenied() {
                        showPasswordDialogFor(true, bean)
                    }
                })
                return@setListener
            }
            // Declining the system dialog uses the same true flag as the onDenied callback.
            showPasswordDialogFor(true, bean)
        }
        systemDialog?.let {
            // A second show call is skipped if the same row is tapped while the dialog is already
            // open.
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * Runs before the refresh and listener setup in onViewCreated, because those act only on the
     * fields bound here. The list also gets its layout manager and the shared adapter here.
     */
    private fun bindViews(view: View) {
        connectText = view.findViewById(R.id.tvWifiConnect)
        nameText = view.findViewById(R.id.tvWifiName)
        connectIcon = view.findViewById(R.id.ivWifiConnect)
        netInfoText = view.findViewById(R.id.tvNetInformation)
        netTestText = view.findViewById(R.id.tvNetWorkTest)
        adLayout = view.findViewById(R.id.flAd)
        wifiLayout = view.findViewById(R.id.llWifi)
        tagText = view.findViewById(R.id.tvTag)
        connectNameText = view.findViewById(R.id.tvWifiConnectName)

        wifiList = view.findViewById(R.id.rcyWifi)
        noWifiImage = view.findViewById(R.id.ivNoHasWifi)
        connectWifiLayout = view.findViewById(R.id.llConnectWifi)
        vpnText = view.findViewById(R.id.tvVpn)

        wifiList?.let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = wifiAdapter
        }
    }

    /**
     * Without fine location, the refresh waits for the permission callback, which runs it whatever
     * the answer.
     */
    private fun checkPermissionAndRefresh() {
        if (!AppUtils.isFineLocationGranted()) {
            permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            return
        }
        refreshConnectionState()
    }

    /**
     * Rewrites the header from its inputs in order. Disabled Wi-Fi wins: it hides the list and
     * returns before any scan. Otherwise, connected needs both viewModel.isConnecting and
     * WIFIHelper.isConnected(), so the broadcast-set flag alone is not enough. A null WifiManager
     * skips the disabled check.
     */
    private fun refreshConnectionState() {
        WIFIHelper.getWifiManager()?.let { wifi ->
            if (!wifi.isWifiEnabled) {
                connectText?.text = "Wi-Fi Not Connected"
                nameText?.text = "no connection wifi"
                connectIcon?.setBackgroundResource(R.drawable.bg_wifi)
                wifiLayout?.visibility = View.GONE
                noWifiImage?.visibility = View.VISIBLE
                return
            }
        }
        if (viewModel.isConnecting && WIFIHelper.isConnected()) {
            wifiLayout?.visibility = View.VISIBLE
            tagText?.visibility = View.VISIBLE
            connectWifiLayout?.visibility = View.VISIBLE
            noWifiImage?.visibility = View.GONE
            val ssid = WIFIHelper.getConnectedSsid()
            connectText?.text = "Wi-Fi Connected Successful"
            nameText?.text = ssid
            connectIcon?.setBackgroundResource(R.drawable.bg_wifi_connect)
            connectNameText?.text = ssid
        } else {
            wifiLayout?.visibility = View.VISIBLE
            tagText?.visibility = View.GONE
            connectWifiLayout?.visibility = View.GONE
            noWifiImage?.visibility = View.GONE
            connectText?.text = "Wi-Fi Not Connected"
            nameText?.text = "no connection wifi"
            connectIcon?.setBackgroundResource(R.drawable.bg_wifi)
        }
        // Scanning is skipped while location services are off, and the adapter keeps its current
        // rows until a scan broadcast arrives.
        if (AppUtils.isLocationEnabled()) {
            WIFIHelper.startScan();
        }
    }

    /**
     * Records the mode, then creates the password dialog for the bean or updates the existing one.
     * The connect listener is rebound on each call so it captures this call's bean and mode. If
     * the dialog is already showing, the listener is still rebound, but nothing is logged or shown
     * again.
     */
    private fun showWiFiPasDialog(showRoutherDialog: Boolean, bean: WIFIBean) {
        lastConnectFlag = showRoutherDialog
        if (passwordDialog == null) {
            passwordDialog = WiFiPasDialog(requireContext(), bean)
        } else {
            passwordDialog?.updateWifi(bean)
        }
        passwordDialog?.onConnectListener = setOnConnectListener@{ password, _ ->
            setCanLaunchResult(true)
            if (showRoutherDialog) {
                // connectNetwork reports through success and failure callbacks. Each posts to the
                // main thread before touching views, dismisses the dialog and opens the result
                // page with its outcome.
                viewModel.connectNetwork(bean.wifiName, password, {
                    lifecycleScope.launch(context = Dispatchers.Main) {
                        wifiLayout?.visibility = View.VISIBLE
                        tagText?.visibility = View.VISIBLE
                        connectWifiLayout?.visibility = View.VISIBLE
                        noWifiImage?.visibility = View.GONE
                        val ssid = bean.wifiName
                        connectText?.text = "Wi-Fi Connected Successful"
                        nameText?.text = ssid
                        connectIcon?.setBackgroundResource(R.drawable.bg_wifi_connect)
                        connectNameText?.text = ssid
                        passwordDialog?.dismiss()
                        launchResultPage(true, bean.wifiName)
                    }
                }, {
                    lifecycleScope.launch(context = Dispatchers.Main) {
                        wifiLayout?.visibility = View.VISIBLE
                        tagText?.visibility = View.GONE
                        connectWifiLayout?.visibility = View.GONE
                        noWifiImage?.visibility = View.GONE
                        connectText?.text = "Wi-Fi Not Connected"
                        nameText?.text = "no connection wifi"
                        connectIcon?.setBackgroundResource(R.drawable.bg_wifi)
                        passwordDialog?.dismiss()
                        launchResultPage(false, bean.wifiName)
                    }

                })
                return@setOnConnectListener
            }
            // In the other mode, the boolean from the suspending connectWiFi call is used directly
            // as the success value for the result page.
            lifecycleScope.launch {
                val ipObtained = viewModel.connectWiFi(password)
                passwordDialog?.dismiss()
                launchResultPage(ipObtained, bean.wifiName)
            }
        }
        passwordDialog?.let {
            if (it.isShowing) return
            AnalyticsTracker.logEvent("wt")
            it.show()
        }
    }

    private fun showPasswordDialogFor(
        showRoutherDialog: Boolean,
        bean: WIFIBean,
    ) {
        showWiFiPasDialog(showRoutherDialog, bean)
    }

    /**
     * Logs the outcome as one of two events, wa for success and ws for failure, then shows the ad
     * that leads to the result page.
     */
    private fun launchResultPage(connectSuccess: Boolean, wifiName: String) {
        AnalyticsTracker.logEvent(if (connectSuccess) "wa" else "ws")
        startResultActivity(connectSuccess, wifiName)
    }

    /**
     * The WLINK ad is shown without a container, and the result page opens from its completion
     * callback. If ActivityManager reports the app as not visible, the callback returns before
     * clearing canLaunchResult, so the gate stays armed.
     */
    private fun startResultActivity(connectSuccess: Boolean, wifiName: String) {
        AdDisplayer.showAd(
            Advert.WLINK,
            requireActivity(),
            null,
            lifecycle
        ) {
            if (!ActivityManager.isVisible) return@showAd
            if (canLaunchResult) {
                val intent = Intent(context, WiFiConnectResultActivity::class.java).also {
                    it.putExtra("isConnectSuccess", connectSuccess)
                    it.putExtra("wifiName", wifiName)
                }
                resultLauncher.launch(intent)
            }
            setCanLaunchResult(false)
        }
    }

    private fun setCanLaunchResult(canLaunch: Boolean) {
        canLaunchResult = canLaunch
    }

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so the receiver lives only as
     * long as the views it writes to.
     */
    private fun registerWifiReceiver(context: Context) {
        val filter = IntentFilter().also {
            it.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            it.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
            it.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }
        requireContext().registerReceiver(wifiReceiver, filter)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_wifi, container, false)
    }

    override fun onDestroyView() {
        requireContext().unregisterReceiver(wifiReceiver)
        // The dialogs hold the activity, so they go with the view and are built again when needed.
        passwordDialog?.dismiss()
        passwordDialog = null
        systemDialog?.dismiss()
        systemDialog = null
        super.onDestroyView()
    }

    /**
     * launchWhenResumed waits for the home ad load job, if loadAdvert returns one, before placing
     * the ad in adLayout; with a null job the ad is shown at once.
     */
    override fun onResume() {
        super.onResume()
        AnalyticsTracker.logEvent("qt")
        lifecycleScope.launchWhenResumed {
            Advert.WHOME.loadAdvert()?.join()

            AdDisplayer.showAd(Advert.WHOME, requireActivity(), adLayout, lifecycle) {}
        }
    }

    /**
     * Views are bound first and the ViewModel is created next. The location toast is only a prompt
     * and does not stop the permission check and refresh. Listeners then attach to the bound
     * views, and the receiver is registered last.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        initViewModel()
        if (!AppUtils.isLocationEnabled()) {
            requireContext().showToast("Please open the location service")
        }
        checkPermissionAndRefresh()
        initListeners()
        registerWifiReceiver(requireContext())
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
    }

    companion object {
        fun newInstance(): WIFIFragment {
            return WIFIFragment()
        }
    }
}
