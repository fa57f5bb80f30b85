/*
 * Loads and shows a MAX interstitial on top of ManagedAdLoader. load stores the unit id and
 * reporter, refuses to overlap a running load, starts the countdown, sets LOADING and stamps the
 * start time. It then builds a fresh MaxInterstitialAd wired to an InterstitialListener and a
 * revenue listener. The loadAd call itself is posted through ThreadUtils. show calls showAd only
 * when the ad reports ready and otherwise reports error 10000003.
 */
package app.ads

import ad.core.AdsSdkHub
import ad.report.AdEventReporter
import ad.report.AdState
import ad.report.ManagedAdLoader
import app.util.DebugLog
import app.util.ThreadUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxInterstitialAd
import com.example.ad_lib.sdk.enums.AdErrorCode
import strings.StringDecryptor

class InterstitialLoader : ManagedAdLoader() {

    companion object {

        /**
         * Storing revenue on the loader is what InterstitialListener later reads for display and
         * click reports.
         */
        fun recordRevenue(loader: InterstitialLoader, ad: MaxAd) {
            loader.revenue = ad.revenue
            AdSdkInitializer.trackRevenue(ad)
        }

        /**
         * The request is tracked as soon as loadAd is issued, whatever the outcome.
         */
        fun loadAndNotify(loader: InterstitialLoader) {
            loader.interstitialAd?.loadAd()
            loader.listener?.trackAdRequest()
        }
    }

    private var interstitialAd: MaxInterstitialAd? = null

    // Loads again with the last ad unit id and listener, if any
    override fun reload() {
        val unitId = adUnitId
        if (unitId != null) {
            load(unitId, listener)
        }
    }

    override fun show() {
        if (isAvailable) {
            interstitialAd?.showAd(AdsSdkHub.activityRef.get())
        } else {
            listener?.onAdError(AdErrorCode.fromCode(10000003))
        }
    }

    /**
     * A missing ad object counts as not available.
     */
    override val isAvailable: Boolean get() {
        return interstitialAd?.isReady == true
    }

    override val placement: String get() {
        return StringDecryptor.decrypt("", "")
    }

    override fun load(unitId: String, reporter: AdEventReporter?) {
        adUnitId = unitId
        listener = reporter
        // During a running load, a second call only swaps the unit id and reporter and logs. The
        // pending load's callbacks read loader.listener, so they report to the new reporter.
        if (state == AdState.LOADING) {
            val debugMsg = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, debugMsg)
            return
        }

        startCountDownAsync()
        setState(AdState.LOADING)
        loadStartTime = System.currentTimeMillis()

        val activity = AdsSdkHub.activityRef.get()
        // Without a current activity no ad object is built, and failure 30000001 is reported with
        // zero duration.
        if (activity != null) {
            // Each load replaces the previous ad object and its listeners.
            interstitialAd = MaxInterstitialAd(adUnitId)
            interstitialAd?.setListener(InterstitialListener(this))
            interstitialAd?.setRevenueListener { ad -> recordRevenue(this, ad) }

            ThreadUtils.post { loadAndNotify(this) }
        } else {
            cancelCountDown()
            val error = AdErrorCode.fromCode(30000001)
            listener?.onAdFailed(error.code, 0, error.message)
        }
    }
}
