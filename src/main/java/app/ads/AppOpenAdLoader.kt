/*
 * Loads and shows AppLovin MAX app-open ads under ManagedAdLoader's state tracking. load ignores
 * calls while the state is LOADING. Otherwise it starts the countdown, marks LOADING and builds a
 * new MaxAppOpenAd. That ad gets an InterstitialListener and a revenue hook, then the actual load
 * and request tracking are posted. reload repeats the last load, and show plays the ad only when
 * it is ready.
 */
package app.ads

import ad.report.AdEventReporter
import ad.report.AdState
import ad.report.ManagedAdLoader
import app.util.DebugLog
import app.util.ThreadUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAppOpenAd
import com.example.ad_lib.sdk.enums.AdErrorCode
import strings.StringDecryptor

/**
 * App Open 广告加载器
 */
class AppOpenAdLoader : ManagedAdLoader() {

    private var appOpenAd: MaxAppOpenAd? = null
    
    override val isAvailable: Boolean get() = appOpenAd?.isReady == true

    override fun reload() {
        // Does nothing until load has stored a unit id.
        adUnitId?.let { load(it, listener) }
    }
    
    override fun load(adUnitId: String, listener: AdEventReporter?) {
        // Stored before the LOADING check, so a call made while loading still updates the unit id
        // and listener that reload uses.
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
            setListener(InterstitialListener(this@AppOpenAdLoader))
        }
        appOpenAd?.setRevenueListener { ad: MaxAd ->
            revenue = ad.revenue
            AdSdkInitializer.trackRevenue(ad)
        }
        ThreadUtils.post {
            appOpenAd?.loadAd()
            listener?.trackAdRequest()
        }
    }
    
    override fun show() {
        if (isAvailable) {
            appOpenAd?.showAd()
        } else {
            // Show requests made before the ad is ready become error 10000003 instead of being
            // queued.
            listener?.onAdError(AdErrorCode.fromCode(10000003))
        }
    }

    override val placement: String get() {
        return StringDecryptor.decrypt("", "")
    }
}
