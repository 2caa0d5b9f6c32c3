/*
 * Androidx Startup initializer with no dependencies on other initializers; at app start it sets up
 * MMKV, TbaUtils, the Tba database and TbaInitTask, in that fixed order.
 */
package com.brivofen.my.wifi.tba

import android.content.Context
import com.brivofen.my.wifi.tba.db.TbaDatabaseManager
import com.tencent.mmkv.MMKV
import androidx.startup.Initializer
import tbainit.TbaInitTask

class TbaStartUp : Initializer<Unit> {
    override fun create(context: Context) {
        MMKV.initialize(context)
        TbaUtils.init()
        TbaDatabaseManager.init(context)
        TbaInitTask.run(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return emptyList()
    }

}
