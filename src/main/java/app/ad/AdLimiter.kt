package app.ad

import com.brivofen.my.wifi.manager.MMKVManager
import com.brivofen.my.wifi.manager.RemoteConfigManager

/**
 * 广告展示频率限制管理器
 * 负责控制广告点击和展示次数，以及点击去重逻辑。
 */
object AdLimiter {

    // 上次记录点击的广告 ID，用于点击去重
    private var lastClickId: String? = "-1"

    // --- MMKV 数据访问层 ---
    private var clickCount: Int
        get() = MMKVManager.clickAdNumber
        set(value) { MMKVManager.clickAdNumber = value }

    private var showCount: Int
        get() = MMKVManager.showAdNumber
        set(value) { MMKVManager.showAdNumber = value }

    // --- 外部调用接口 ---

    /**
     * 判断广告是否受限
     * @return true 没有广告配置或已达到上限，不展示；false 可以展示
     */
    fun canShowAd(): Boolean {
        // 判断是否超过了上限
        return RemoteConfigManager.advertInfo == null ||
                clickCount >= RemoteConfigManager.advertInfo!!.clickLimit || showCount >= RemoteConfigManager.advertInfo!!.showLimit
    }

    /**
     * 累加点击次数
     */
    fun incrementClickCount() {
        // Unlike recordClickId, this counts every call with no ID check.
        clickCount++
    }

    /**
     * 累加展示次数
     */
    fun incrementShowCount() {
        showCount++
    }

    /**
     * 累加点击次数 (带去重逻辑)
     * @param adId     当前点击的广告 ID
     */
    fun recordClickId(adId: String?) {
        // A repeated click on the same ID does not add to clickCount. It only stores the current
        // time via setClickDoubleLimit. A null ID differs from the initial "-1", so the first null
        // click still counts.
        if (adId != lastClickId) {
            // 如果是新 ID
            lastClickId = adId
            clickCount++
        } else {
            // 如果 ID 相同，只记录当前时间
            MMKVManager.setClickDoubleLimit(System.currentTimeMillis())
        }
    }

    /**
     * 重置记录的点击 ID (展示全屏广告前调用)
     */
    fun resetClickId() {
        // "-1" marks that no click has been recorded yet, so the next click counts unless its ID
        // is "-1".
        lastClickId = "-1"
    }
}
