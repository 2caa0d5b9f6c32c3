/*
 * Binds each WIFIBean to the item_wifi row layout, showing only its wifiName in the tvName text
 * view.
 */
package app.wifi.ui

import adapter.BaseItemAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.brivofen.my.wifi.ui.wifi.WIFIBean
import com.wifi.Routher.safe.easy.R

class WifiListAdapter : BaseItemAdapter<WIFIBean>(R.layout.item_wifi) {
    override fun convertItem(holder: BaseViewHolder, item: WIFIBean) {
        holder.setText(R.id.tvName, item.wifiName)
    }
}
