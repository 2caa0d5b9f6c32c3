/*
 * Runs a VPN screen that binds to the Shadowsocks service and turns its state changes into button
 * text, icon, animation and ad updates. Taps on the connect text or icon either disconnect through
 * the shared VpnViewModel or go through the system VPN consent check and then call
 * viewModel.connect(). The server row opens a dialog whose switch action shows an ad and then
 * launches the server list. A picked server is stored in the view model, the running service is
 * stopped and consent is requested again, so a new connection starts. Flags such as isStopped,
 * isConnecting and isVpnEnabled live in the activity-scoped view model and are set and consumed at
 * several points of this flow.
 */
package com.brivofen.my.wifi.ui.vpn

import app.ad.AdDisplayer
import android.app.Activity
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.github.shadowsocks.Core
import com.github.shadowsocks.aidl.IShadowsocksService
import com.github.shadowsocks.aidl.ShadowsocksConnection
import com.github.shadowsocks.bg.BaseService
import com.brivofen.my.wifi.adver.Advert
import com.brivofen.my.wifi.manager.ActivityManager
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.wifi.Routher.safe.easy.R
import dialog.IncentiveDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.util.AppUtils.setOnIntervalClickListener
import app.util.AppUtils.showToast

/**
 * Receives service, binder and state callbacks from ShadowsocksConnection. Its views are nullable
 * fields filled by bindViews and always reached with safe calls, so a callback that arrives
 * without a view only skips the UI writes.
 */
class VpnFragment : Fragment(),
    ShadowsocksConnection.Callback {
    companion object {
        fun newInstance(): VpnFragment {
            return VpnFragment()
        }
    }

    /**
     * One connection object for the fragment's lifetime: it is connected in onViewCreated,
     * disconnected in onDestroy, and disconnected then reconnected in onBinderDied.
     */
    private val shadowsocksConnection = ShadowsocksConnection(true)
    private var timeText: TextView? = null
    private var vpnConnectIcon: ImageView? = null
    private var vpnAnimation: LottieAnimationView? = null
    private var serverLayout: LinearLayout? = null
    private var locationIcon: ImageView? = null
    private var locationText: TextView? = null
    private var vpnText: TextView? = null
    private var adContainer: FrameLayout? = null

    /**
     * Scoped to the host activity, so its state outlives this fragment's view and is shared with
     * anything else in that activity that uses the same view model.
     */
    private val viewModel: VpnViewModel by activityViewModels()
    private var incentiveDialog: IncentiveDialog? = null

    /**
     * Both launchers are registered as properties because the Activity Result API needs
     * registration before the fragment reaches the created state.
     */
    private val vpnPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onVpnPermissionResult(result)
        }

    private val serverListLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onServerSelected(result)
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_vpn, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        shadowsocksConnection.disconnect(requireContext())
        vpnAnimation?.cancelAnimation()
    }

    override fun onResume() {
        super.onResume()
        // isVpnEnabled is set just before the system consent screen is launched, so the resume
        // after returning from it skips this event. The flag is cleared right after, so later
        // resumes log again.
        if (!viewModel.isVpnEnabled) {
            AnalyticsTracker.logEvent("li_4")
        }
        viewModel.isVpnEnabled = false
        lifecycleScope.launchWhenCreated {
            // Wait for the home ad to finish loading before showing it
            Advert.VHOME.loadAdvert()?.join()
            AdDisplayer.showAd(Advert.VHOME, requireActivity(), adContainer, lifecycle) {
            }
        }
        // Preloads the incentive ad so it can be shown by the switch action of the server dialog.
        Advert.VINCENTIVE.loadAdvert()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        shadowsocksConnection.connect(requireContext(), this)
        bindViews(view)
        // Runs after bindViews because the observers write into the bound view fields.
        initViewModel()
        initPlaceholder()
        initListeners()
    }

    private fun initPlaceholder() {

    }

    private fun initListeners() {
        // The text and the icon share the same logic. isStopped is cleared so the next Stopped or
        // Idle state updates the UI instead of being skipped. A Connected state disconnects; any
        // other state, including Connecting, goes to the consent check and connect.
        vpnText?.setOnIntervalClickListener {
            viewModel.isStopped = false
            if (viewModel.state == BaseService.State.Connected) {
                AnalyticsTracker.logEvent("xji_1")
                viewModel.disconnect()
            } else onConnectClick()
        }

        vpnConnectIcon?.setOnIntervalClickListener {
            viewModel.isStopped = false
            if (viewModel.state == BaseService.State.Connected) {
                AnalyticsTracker.logEvent("xji_1")
                viewModel.disconnect()
            } else onConnectClick()
        }

        serverLayout?.setOnIntervalClickListener {
            onServerClick()
        }
    }

    private fun bindViews(view: View) {
        timeText = view.findViewById(R.id.tvTime)
        vpnConnectIcon = view.findViewById(R.id.ivVpnConnect)
        vpnAnimation = view.findViewById(R.id.lottieVpn)
        serverLayout = view.findViewById(R.id.llSever)
        locationIcon = view.findViewById(R.id.ivLocation)
        locationText = view.findViewById(R.id.tvLocation)
        vpnText = view.findViewById(R.id.tvVpn)
        adContainer = view.findViewById(R.id.flAd)

    }

    private fun initViewModel() {
        // Observers use viewLifecycleOwner, so they stop delivering when the view is destroyed,
        // while the view model keeps its data.
        viewModel.connectTimeData.observe(viewLifecycleOwner) {
            updateTime(it)
        }

        viewModel.stateData.observe(viewLifecycleOwner) {
            onStateChanged(it)
        }

        viewModel.alertData.observe(viewLifecycleOwner) {
            onConnectFailed(it)
        }
    }

    private fun updateTime(time: String) {
        // Writes a tick only while the counter job is active, so a value delivered after
        // cancelTimeCounter does not overwrite the label.
        if (viewModel.timeJob?.isActive == true)
            timeText?.text = time
    }

    private fun onStateChanged(state: BaseService.State) {
        notifyConnectState(state)
    }

    /**
     * Resets the UI to the disconnected look. Text and icon change at once, while the controls
     * disabled by showConnectingState are re-enabled after a 200 ms delay in a lifecycleScope
     * coroutine.
     */
    private fun onConnectFailed(boolean: Boolean?) {
        requireContext().showToast("Unfortunately, the connection failed. Please try again.")

        lifecycleScope.launch {
            delay(200)
            vpnText?.isEnabled = true
            vpnText?.isClickable = true
            serverLayout?.isClickable = true
            serverLayout?.isEnabled = true
            vpnConnectIcon?.isClickable = true
            vpnConnectIcon?.isEnabled = true
        }

        vpnText?.text = "Tap to Connect"
        setConnectIconState(false)
    }

    private fun onServerSelected(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) return
        vpnText?.text = "Tap to Connect"
        // isStopped makes the Stopped or Idle state caused by Core.stopService below skip its UI
        // reset, ad and result screen, because a new connection follows.
        viewModel.isStopped = true
        // A missing extra counts as the smart choice because of the true default. For the smart
        // choice, chosenServer is null.
        if (result.data?.getBooleanExtra("isSmartServer", true) == true) {
            locationText?.text = "Smart Server"
            locationIcon?.setImageResource(R.drawable.ic_st)
            viewModel.chosenServer = null
        } else {
            // Without a server extra this returns before the service is stopped, leaving the label
            // at "Tap to Connect" and isStopped set.
            val server = (result.data?.getSerializableExtra("server") ?: return) as ServerBean
            viewModel.chosenServer = server
            locationIcon?.setImageResource(server.icon())
            locationText?.text = server.country
        }

        Core.stopService()
        requestVpnPermission()

    }

    override fun onServiceDisconnected() {
        super.onServiceDisconnected()
        // Losing the service binding is shown the same way as a stopped tunnel.
        notifyConnectState(BaseService.State.Stopped)
    }

    // Reconnects to the service after its binder went away
    override fun onBinderDied() {
        super.onBinderDied()
        shadowsocksConnection.disconnect(requireContext())
        shadowsocksConnection.connect(requireContext(), this)
    }

    override fun stateChanged(state: BaseService.State, profileName: String?, msg: String?) {
        // Stored first so the click handlers can choose between disconnect and connect.
        viewModel.state = state

        if (state == BaseService.State.Connected) {
            viewModel.startTimeCounter()
            notifyConnectState(BaseService.State.Connected)
        }
        if (state == BaseService.State.Stopped) {
            viewModel.cancelTimeCounter()
            // The name is captured before selectedServer is cleared, because the Stopped branch of
            // notifyConnectState passes serverName to the result screen later. For country "JP"
            // and city "Tokyo" it becomes "JP-Tokyo"; with no selected server, the string template
            // gives "null-null".
            viewModel.serverName = "${viewModel.selectedServer?.country}-${viewModel.selectedServer?.city}"
            notifyConnectState(BaseService.State.Stopped)
            viewModel.selectedServer = null

        }
    }

    override fun onServiceConnected(service: IShadowsocksService) {
        // The AIDL state is an ordinal into State.values(). An index out of range or a failing
        // remote call falls back to Idle.
        val state = try {
            BaseService.State.values()[service.state]
        } catch (e: Exception) {
            e.printStackTrace()
            BaseService.State.Idle
        }

        // A tunnel that is already Connected when the fragment binds is stopped.
        if (state == BaseService.State.Connected) {
            Core.stopService()
        }
    }

    private fun notifyConnectState(state: BaseService.State) {
        // Connecting and Stopping lock the controls and play the animation. Connected, Stopped and
        // Idle restore the controls, set the label and show the VLINK ad. Any other state changes
        // nothing.
        when (state) {
            BaseService.State.Connecting -> {
                showConnectingState()
            }
            BaseService.State.Connected -> {
                lifecycleScope.launch {
                    delay(200)
                    vpnText?.isEnabled = true
                    vpnText?.isClickable = true
                    serverLayout?.isClickable = true
                    serverLayout?.isEnabled = true
                    vpnConnectIcon?.isClickable = true
                    vpnConnectIcon?.isEnabled = true
                }

                vpnText?.text = "VPN is on"
                vpnConnectIcon?.setImageResource(R.mipmap.img_connected)
                // Sets the background through setConnectIconState after the foreground image set
                // on the line above.
                setConnectIconState(true)
                AdDisplayer.showAd(
                    Advert.VLINK,
                    requireActivity(),
                    adContainer,
                    lifecycle
                ) {
                    // Returning here skips the clearing below, so isConnecting stays set while the
                    // app is not visible.
                    if (ActivityManager.isVisible.not()) return@showAd

                    // The result screen opens at most once per connect attempt, because
                    // isConnecting is cleared after the first ad callback.
                    if (viewModel.isConnecting) {
                        VResultActivity.start(
                            requireContext(),
                            true,
                            "${viewModel.selectedServer?.country}-${viewModel.selectedServer?.city}"
                        )
                    }
                    viewModel.isConnecting = false
                }
            }

            BaseService.State.Stopping -> {
                showConnectingState()
            }

            BaseService.State.Stopped -> {
                // isStopped is a one-shot skip: the first Stopped or Idle state after a server
                // change consumes it and leaves the UI untouched.
                if (viewModel.isStopped) {
                    viewModel.isStopped = false
                    return
                }
                lifecycleScope.launch {
                    delay(200)
                    vpnText?.isEnabled = true
                    vpnText?.isClickable = true
                    serverLayout?.isClickable = true
                    serverLayout?.isEnabled = true
                    vpnConnectIcon?.isClickable = true
                    vpnConnectIcon?.isEnabled = true
                }
                vpnConnectIcon?.setImageResource(R.drawable.ic_vpn_unconnect)
                vpnText?.text = "Tap to Connect"
                setConnectIconState(false)
                AdDisplayer.showAd(
                    Advert.VLINK,
                    requireActivity(),
                    adContainer,
                    lifecycle
                ) {
                    if (ActivityManager.isVisible.not()) return@showAd
                    if (viewModel.isConnecting) {
                        // serverName was set in stateChanged before selectedServer was cleared, so
                        // it still names the server that was just disconnected.
                        VResultActivity.start(requireContext(), false, viewModel.serverName)
                    }
                    viewModel.isConnecting = false
                }
            }

            BaseService.State.Idle -> {
                // Same one-shot skip as the Stopped branch, so whichever of the two states arrives
                // first consumes the flag.
                if (viewModel.isStopped) {
                    viewModel.isStopped = false
                    return
                }
                lifecycleScope.launch {
                    delay(200)
                    vpnText?.isEnabled = true
                    vpnText?.isClickable = true
                    serverLayout?.isClickable = true
                    serverLayout?.isEnabled = true
                    vpnConnectIcon?.isClickable = true
                    vpnConnectIcon?.isEnabled = true
                }
                vpnConnectIcon?.setImageResource(R.drawable.ic_vpn_unconnect)
                vpnText?.text = "Tap to Connect"
                setConnectIconState(false)
                AdDisplayer.showAd(
                    Advert.VLINK,
                    requireActivity(),
                    adContainer,
                    lifecycle
                ) {
                    if (ActivityManager.isVisible.not()) return@showAd
                    if (viewModel.isConnecting) {
                        VResultActivity.start(requireContext(), false, viewModel.serverName)
                    }
                    viewModel.isConnecting = false
                }
            }
            else -> {}
        }
    }

    private fun onVpnPermissionResult(result: ActivityResult) {
        // If the user declines the system consent screen, the UI is left unchanged.
        if (result.resultCode == Activity.RESULT_OK) {
            AnalyticsTracker.logEvent("xin_4")
            viewModel.connect()
        }
    }

    private fun showIncentiveDialog() {
        // The dialog is kept in a field so both of its action lambdas can dismiss it.
        incentiveDialog = IncentiveDialog(requireContext()).also {
            it.setCancelAction {
                AnalyticsTracker.logEvent("switch_cancel")
                incentiveDialog!!.dismiss()
            }

            it.setSwitchAction {
                AnalyticsTracker.logEvent("switch_server")
                AdDisplayer.showAd(
                    Advert.VINCENTIVE,
                    requireActivity(),
                    null,
                    lifecycle
                ) {
                    // Runs only from the ad's completion callback. It passes the current server
                    // IP, or an empty string when none is selected, and whether the location label
                    // reads "Smart Server".
                    val intent = Intent(requireContext(), SeverListActivity::class.java)
                    val ip = viewModel.selectedServer?.ip ?: ""
                    intent.putExtra("ipKey", ip)
                    intent.putExtra("isSmartKey", locationText?.text == "Smart Server")
                    serverListLauncher.launch(intent)
                    incentiveDialog!!.dismiss()
                }
            }
            it.show()
        }
    }

    /**
     * Controls stay disabled until a settling state or a failure re-enables them. The looping
     * Lottie animation reads vconnect.json, with its images in the images/ assets folder.
     */
    private fun showConnectingState() {
        vpnText?.isEnabled = false
        vpnText?.isClickable = false
        serverLayout?.isClickable = false
        serverLayout?.isEnabled = false
        vpnConnectIcon?.isClickable = false
        vpnConnectIcon?.isEnabled = false
        vpnAnimation?.visibility = View.VISIBLE
        vpnAnimation?.apply {
            setImageAssetsFolder("images/")
            setAnimation("vconnect.json")
            repeatCount = LottieDrawable.INFINITE
            playAnimation()
        }
    }

    private fun requestVpnPermission() {
        // prepare returns an intent when the user still has to grant VPN consent, and null when it
        // is already granted, in which case the connection starts at once.
        val intent = VpnService.prepare(requireContext())
        if (intent != null) {
            AnalyticsTracker.logEvent("xin_3")
            viewModel.isVpnEnabled = true
            vpnPermissionLauncher.launch(intent)
        } else viewModel.connect()
    }

    /**
     * Stops and hides the animation and shows the static icon again. The background is the
     * connected or unconnected drawable, chosen by the flag.
     */
    private fun setConnectIconState(isConnected: Boolean) {
        vpnAnimation?.cancelAnimation()
        vpnAnimation?.visibility = View.GONE
        vpnConnectIcon?.visibility = View.VISIBLE
        val iconDrawable = if (isConnected) R.drawable.ic_vpn_connect else R.drawable.ic_vpn_unconnect

        vpnConnectIcon?.setBackgroundResource(iconDrawable)
    }

    private fun onServerClick() {
        showIncentiveDialog()
    }

    /**
     * Every connect request goes through the consent check first.
     */
    private fun onConnectClick() {
        requestVpnPermission()
    }
}
