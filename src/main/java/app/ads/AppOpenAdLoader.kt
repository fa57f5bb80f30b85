package app.ads

import ad.report.AdEventReporter
import ad.report.AdState
import ad.report.AdStateC
import app.util.DebugLog
import app.util.ThreadUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAppOpenAd
import com.example.ad_lib.sdk.enums.AdErrorCode
import strings.StringDecryptor

/**
 * App Open 广告加载器
 */
class AppOpenAdLoader : AdStateC() {

    private var appOpenAd: MaxAppOpenAd? = null
    
    override fun isAvailable(): Boolean = appOpenAd?.isReady == true

    override fun reload() {
        adUnitId?.let { requestAd(it, listener) }
    }
    
    override fun requestAd(adUnitId: String, listener: AdEventReporter?) {
        this.adUnitId = adUnitId
        this.listener = listener
        if (state == AdState.LOADING) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        resetTimers()
        updateState(AdState.LOADING)
        loadStartTime = System.currentTimeMillis()
        appOpenAd = MaxAppOpenAd(adUnitId).apply {
            setListener(AdLoader(this@AppOpenAdLoader))
        }
        appOpenAd?.setRevenueListener { ad: MaxAd ->
            revenue = ad.revenue
            trackAdRevenue(ad)
        }
        ThreadUtils.post {
            appOpenAd?.loadAd()
            listener?.trackAdShow()
        }
    }
    
    override fun destroy() {
        if (isAvailable()) {
            appOpenAd?.showAd()
        } else {
            listener?.onAdError(AdErrorCode.fromCode(10000003))
        }
    }

    override fun getPlacement(): String {
        return StringDecryptor.decrypt("", "")
    }
}
