/*
 * Handles MAX native ad callbacks for a NativeAdController. On load it frees the ad it held
 * before, stores the new ad and view, marks LOADED, sets the bid price and reports timing. It then
 * carries out any show requested before loading finished. Load failure returns to IDLE, hides the
 * controller and reports. Expiry triggers owner.reload. Reports go to the callback fixed at
 * construction, not to a listener looked up on the owner.
 */
package app.ads

import ad.report.AdEventReporter
import ad.report.AdLoader
import ad.report.AdState
import app.util.DebugLog
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.nativeAds.MaxNativeAdListener
import com.applovin.mediation.nativeAds.MaxNativeAdView
import strings.StringDecryptor

class NativeListener(
    private val owner: NativeAdController,
    private val callback: AdEventReporter?
) : MaxNativeAdListener() {

    override fun onNativeAdLoaded(adView: MaxNativeAdView?, ad: MaxAd) {
        // The log records whether the ad came with a view.
        val debugMsg = StringDecryptor.decrypt("", "") + (adView != null)
        DebugLog.debug(DebugLog.TAG, debugMsg)

        val oldAd = owner.pendingAd
        val nativeLoader = owner.nativeAdLoader
        // The old ad is destroyed only when both it and the loader exist, so the first load skips
        // this.
        if (oldAd != null && nativeLoader != null) {
            nativeLoader.destroy(oldAd)
        }

        owner.pendingAd = ad
        owner.adView = adView
        owner.cancelCountDown()
        owner.setState(AdState.LOADED)

        var revenue = ad.revenue
        // A zero revenue from this network is replaced by a minimal value
        if (StringDecryptor.decrypt("", "") == ad.networkName && 0.0 == revenue) {
            revenue = 0.1
        }
        // As with interstitials, 0.0 from the matching network is recorded as 0.1 and other values
        // are kept.
        owner.bidPrice = revenue
        callback?.onAdLoaded(
            ad.networkName,
            AdLoader.convertDuration(System.currentTimeMillis() - owner.loadStartTime)
        )

        // The flag is cleared before show, so a deferred request is carried out once per load.
        if (owner.pendingShow) {
            owner.pendingShow = false
            owner.show()
        }
    }

    override fun onNativeAdLoadFailed(adUnitId: String, error: MaxError) {
        owner.cancelCountDown()
        owner.setState(AdState.IDLE)
        // The controller is hidden on failure so no stale view stays on screen.
        owner.hide(false)
        callback?.onAdFailed(
            error.code,
            AdLoader.convertDuration(System.currentTimeMillis() - owner.loadStartTime),
            error.message
        )
    }

    override fun onNativeAdClicked(ad: MaxAd) {
        callback?.trackAdClick(ad.networkName, owner.revenue)
    }

    override fun onNativeAdExpired(ad: MaxAd) {
        val debugMsg = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, debugMsg)
        owner.reload()
    }
}
