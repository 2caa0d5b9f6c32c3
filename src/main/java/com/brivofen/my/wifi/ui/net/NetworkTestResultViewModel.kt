/*
 * Measures ping latency for a short list of NetSpeedBean entries and publishes it through
 * LiveData. startSpeedTest pings each entry with a non-blank ip in parallel on the IO dispatcher
 * and stores the rounded averages in the beans. It then posts the whole list once, after at least
 * two seconds, within a fifteen-second timeout.
 */
package com.brivofen.my.wifi.ui.net

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.util.AppUtils
import com.brivofen.my.wifi.WIFIHelper
import com.brivofen.my.wifi.adver.NetSpeedBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.roundToInt

class NetworkTestResultViewModel : ViewModel() {

    private val pages = MutableLiveData<MutableList<NetSpeedBean>>()

    fun speedList(): LiveData<MutableList<NetSpeedBean>> = pages

    fun startSpeedTest() {
        // A bean whose trimmed ip is blank is not pinged and keeps the pingTime it was built with.
        val list = mutableListOf<NetSpeedBean>()
        list.add(NetSpeedBean(1, WIFIHelper.getIpAddress(), -1f))
        list.add(NetSpeedBean(2))
        list.add(NetSpeedBean(3))
        viewModelScope.launch {
            withTimeoutOrNull(15000) {
                launch(Dispatchers.IO) {
                    list.forEach { bean ->
                        if (bean.ip.trim().isNotEmpty()) {
                            // Each bean pings in its own child coroutine, so the pings run in
                            // parallel.
                            launch() {
                                val runtime = Runtime.getRuntime()//获取当前运行的runtime对象
                                val process = runtime.exec("ping -c 3 -w 2.3 " + bean.ip.trim()) //测试网络的重复次数为3，最长等待时间为2.3s
                                val average = AppUtils.parsePingAverage(process.inputStream)
                                process.destroy()
                                // Rounds to two decimals; for example, 12.3456 becomes 1234.56,
                                // then 1235, then 12.35.
                                bean.pingTime = (average * 100).roundToInt() / 100.0f
                                //将次ping的平均值写入结果集关于时延的字段中
                            }
                        }
                    }
                }
                // Keeps the timed block open for at least two seconds, even if every ping ends
                // sooner.
                launch() {
                    delay(2000)
                }
            }
            // Runs after every ping and the delay inside withTimeoutOrNull finish, or after the
            // timeout, with the times measured by then.
            pages.value = list//发布最终结果集
        }
    }
}
