/*
 * Ties one ad configuration to its loader, event reporter, retry count and pending load waiter,
 * and reset returns the slot to a fresh state before asking the loader to reload.
 */
package ad.report

import ad.core.AdPositionCallback
import app.ads.NativeAdController
import com.example.ad_lib.sdk.bean.AdConfigBean
import strings.StringDecryptor

class AdSlot(@JvmField val config: AdConfigBean) {
    @JvmField
    var adLoader: AdLoader? = null

    @JvmField @Volatile
    var retryCount: Int = 0

    @JvmField
    var loadWaiter: AdPositionCallback? = null

    @JvmField
    var tag: String = ""

    @JvmField
    var label: String = ""

    @JvmField
    val listener: AdEventReporter = AdEventReporter(this)

    @JvmField
    var createdAt: Long = System.currentTimeMillis()

    @JvmField
    var showCallback: AdCallback? = null

    fun getDisplayName(): String =
        StringDecryptor.decrypt("", "") + config.business + '-' + config.type + '-' + config.adPosition + '】'

    /**
     * Two slots are equal when their configs share an adPosition, whatever their loaders or other
     * config fields hold; hashCode uses the same key so hashed collections agree.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val slot = other as AdSlot
        return config.adPosition == slot.config.adPosition
    }

    override fun hashCode(): Int {
        return config.adPosition.hashCode()
    }

    /**
     * False when there is no loader yet, as well as when the loader reports no available ad.
     */
    fun isLoaded(): Boolean = adLoader?.isAvailable == true

    fun reset() {
        retryCount = 0
        loadWaiter = null
        // For a native controller, the pending ad is destroyed and cleared before reload, so the
        // reload starts without the previous pending ad.
        if (adLoader is NativeAdController) {
            val holder = adLoader as NativeAdController
            holder.nativeAdLoader?.let { it.destroy(holder.pendingAd) }
            holder.pendingAd = null
        }
        adLoader?.reload()
    }
}
