/*
 * Binds each WIFIBean to the item_wifi row layout, showing only its wifiName in the tvName view.
 */
package com.brivofen.my.wifi.ui.wifi

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.wifi.Routher.safe.easy.R

class WIFIAdapter : BaseQuickAdapter<WIFIBean, BaseViewHolder>(R.layout.item_wifi) {

    override fun convert(holder: BaseViewHolder, item: WIFIBean) {

        holder.setText(R.id.tvName, item.wifiName)

    }

}
