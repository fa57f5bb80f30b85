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
import app.ads.AdSdkInitializer.trackRevenue as trackAdRevenue
import app.ads.InterstitialListener as AdLoader

/**
 * App Open 广告加载器
 */
class AppOpenAdLoader : AdStateC() {

    private var appOpenAd: MaxAppOpenAd? = null
    
    override val isAvailable: Boolean get() = appOpenAd?.isReady == true

    override fun show() {
        adUnitId?.let { load(it, listener) }
    }
    
    override fun load(adUnitId: String, listener: AdEventReporter?) {
        this.adUnitId = adUnitId
        this.listener = listener
        if (state == AdState.LOADING) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        startCountDownAsync()
        setState(AdState.LOADING)
        loadStartTime = System.currentTimeMillis()
        appOpenAd = MaxAppOpenAd(adUnitId).apply {
            setListener(AdLoader(this@AppOpenAdLoader))
        }
        appOpenAd?.setRevenueListener { ad: MaxAd ->
            floorPrice = ad.revenue
            trackAdRevenue(ad)
        }
        ThreadUtils.post {
            appOpenAd?.loadAd()
            listener?.trackAdShow()
        }
    }
    
    override fun destroy() {
        if (isAvailable) {
            appOpenAd?.showAd()
        } else {
            listener?.onAdError(AdErrorCode.fromCode(10000003))
        }
    }

    override val placement: String get() {
        return StringDecryptor.decrypt("", "")
    }
}
