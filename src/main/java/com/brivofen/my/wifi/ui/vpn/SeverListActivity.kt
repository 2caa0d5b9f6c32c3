/*
 * Shows a two-column grid of VPN servers, with a Smart Server entry first, and returns the user's
 * choice to the caller through setResult. loadData reads the current selection from the launching
 * Intent into selectedIp and isSmartServer, then fills ServerAdapter. The adapter uses those same
 * two fields to highlight the current row, and the click listener uses them to decide whether a
 * tap returns a result or is ignored. The result Intent carries isSmartServer and, for a concrete
 * server, the ServerBean under the key server.
 */
package com.brivofen.my.wifi.ui.vpn

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.brivofen.my.wifi.manager.AnalyticsTracker
import com.brivofen.my.wifi.manager.RemoteConfigManager
import com.wifi.Routher.safe.easy.R
import com.chad.library.adapter.base.BaseQuickAdapter

class SeverListActivity : AppCompatActivity() {

    private var toolbar: Toolbar? = null
    private var recyclerView: RecyclerView? = null
    private val adapter by lazy { ServerAdapter() }

    private var selectedIp: String = ""
        private set
    /**
     * Nullable, but loadData only assigns it a non-null value from getBooleanExtra; the adapter
     * treats null as no highlight.
     */
    private var isSmartServer: Boolean? = true
        private set

    /**
     * Logs the same event as the toolbar back arrow, so both ways out are counted alike.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        AnalyticsTracker.logEvent("li_5")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sever_list)
        initViews()
        loadData()
        bindListeners()
    }

    private fun bindListeners() {
        toolbar?.setNavigationOnClickListener {
            AnalyticsTracker.logEvent("li_5")
            finish()
        }
        // A tap that would reselect the current choice does nothing. In smart mode, the Smart
        // Server row returns only if no ip was passed in. Outside smart mode, a server whose ip
        // equals selectedIp is ignored.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.data[position]
            val data = Intent()
            if (isSmartServer == true) {
                if (item.code == "Smart Server") {
                    if (selectedIp.isEmpty()) {
                        data.putExtra("isSmartServer", true)
                        setResult(RESULT_OK, data)
                        finish()
                    }
                } else {
                    data.putExtra("isSmartServer", false)
                    data.putExtra("server", item)
                    setResult(RESULT_OK, data)
                    finish()
                }
            } else {
                if (item.code == "Smart Server") {
                    data.putExtra("isSmartServer", true)
                    setResult(RESULT_OK, data)
                    finish()
                } else {
                    if (selectedIp != item.ip) {
                        data.putExtra("isSmartServer", false)
                        data.putExtra("server", item)
                        setResult(RESULT_OK, data)
                        finish()
                    }
                }
            }
        }
    }

    private fun initViews() {
        toolbar = findViewById(R.id.toolbar)
        recyclerView = findViewById(R.id.rcyList)
        ImmersionBar.with(this)
            .titleBar(toolbar)
            .init()
        // Even positions (left column) get 20dp on the outer side and 8dp on the inner side;
        // SpacingDecoration mirrors this for the right column.
        val left = AppUtils.dpToPx(20f).toInt()
        val right = AppUtils.dpToPx(8f).toInt()
        val top = AppUtils.dpToPx(23f).toInt()
        recyclerView?.apply {
            layoutManager = GridLayoutManager(this@SeverListActivity, 2)
            addItemDecoration(SpacingDecoration(left, right, top))
            adapter = this@SeverListActivity.adapter
        }
    }

    private fun loadData() {
        intent?.let {
            // Extras are read before setList, so convert sees the right selection when rows are
            // first bound.
            selectedIp = it.getStringExtra("ipKey").orEmpty()
            isSmartServer = it.getBooleanExtra("isSmartKey", true)
        }
        val list = mutableListOf<ServerBean>()
        // Placeholder row that always sits at position 0; every check identifies it by its code,
        // not its ip.
        list.add(ServerBean("Smart Server", "-1", "", "", 0f, "", "", 0))
        list.addAll(RemoteConfigManager.vpnServerList)
        adapter.setList(list)
    }

    // Two-column spacing: columns mirror each other, the first row also gets top spacing.
    class SpacingDecoration(
        private val left: Int,
        private val right: Int,
        private val top: Int
    ) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            super.getItemOffsets(outRect, view, parent, state)
            // Example: position 3 is odd, so left is the 8dp value and right is the 20dp value,
            // with top 0 since only positions 0 and 1 form the first row.
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                outRect.left = left
                outRect.right = right
            } else {
                outRect.left = right
                outRect.right = left
            }
            outRect.bottom = top
            outRect.top =
                if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) top else 0
        }
    }

    /**
     * A white background marks the current choice: the Smart Server row in smart mode, or
     * otherwise the row whose ip equals selectedIp; all other rows get the translucent background.
     */
    inner class ServerAdapter : BaseQuickAdapter<ServerBean, BaseViewHolder>(R.layout.item_server) {
        override fun convert(holder: BaseViewHolder, item: ServerBean) {
            holder.setImageResource(R.id.ivLocation, item.icon())
                .setBackgroundResource(
                    R.id.rootView,
                    isSmartServer?.let {
                        if (item.code == "Smart Server") {
                            if (it) R.drawable.bg_white_r16 else R.drawable.bg_80ffffff_r16
                        } else {
                            if (item.ip == selectedIp && it == false) R.drawable.bg_white_r16 else R.drawable.bg_80ffffff_r16
                        }
                    } ?: R.drawable.bg_80ffffff_r16
                )
                .setText(
                    R.id.tvAddress,
                    if (item.code == "Smart Server") "Smart Server" else item.country
                )
        }
    }
}
