/*
 * Relays AppLovin MAX interstitial callbacks to an AdLoader, updating its state and forwarding
 * reports to its optional listener. Load success sets LOADED and a bid price, while close and both
 * failure paths return to IDLE so a new load can begin. Every callback except click first cancels
 * the loader's countdown. Load durations are measured from loader.loadStartTime, so the loader
 * must set it before loading. Display and click reports read loader.revenue, which is filled by a
 * separate revenue callback rather than here.
 */
package app.ads

import ad.report.AdLoader
import ad.report.AdState
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.example.ad_lib.sdk.enums.AdErrorCode
import strings.StringDecryptor
import java.util.UUID

/**
 * InterstitialLoader builds one of these for each MaxInterstitialAd it creates, so callbacks
 * always reach the loader that started the load.
 */
class InterstitialListener(
    private val loader: AdLoader
) : MaxAdListener {

    override fun onAdLoaded(ad: MaxAd) {
        loader.cancelCountDown()
        loader.setState(AdState.LOADED)
        var revenue = ad.revenue
        // A zero revenue from this network is replaced by a minimal value
        if (StringDecryptor.decrypt("", "") == ad.networkName && 0.0 == revenue) {
            revenue = 0.1
        }
        // The match is on network name and an exact 0.0: 0.0 from the matching network becomes
        // 0.1, 0.0 from any other network stays 0.0, and nonzero values pass through.
        loader.bidPrice = revenue
        // Elapsed milliseconds since the load started are passed through AdLoader.convertDuration
        // before reporting.
        loader.listener?.onAdLoaded(
            ad.networkName,
            AdLoader.convertDuration(System.currentTimeMillis() - loader.loadStartTime)
        )
    }

    override fun onAdDisplayed(ad: MaxAd) {
        loader.cancelCountDown()
        // Null network name, format label or placement fall back to decrypted strings, and each
        // display gets a fresh random UUID, so repeat displays are reported as distinct events.
        loader.listener?.onAdRevenue(
            ad.networkName ?: StringDecryptor.decrypt("", ""),
            loader.revenue,
            ad.format.label ?: StringDecryptor.decrypt("", ""),
            ad.placement ?: StringDecryptor.decrypt("", ""),
            UUID.randomUUID().toString()
        )
    }

    override fun onAdHidden(ad: MaxAd) {
        loader.cancelCountDown()
        // Going back to IDLE lets the next call to InterstitialLoader.load get past its LOADING
        // guard.
        loader.setState(AdState.IDLE)
        loader.listener?.onAdClosed(true)
    }

    override fun onAdClicked(ad: MaxAd) {
        // A click changes neither state nor countdown and only reports.
        loader.listener?.trackAdClick(ad.networkName, loader.revenue)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loader.cancelCountDown()
        loader.setState(AdState.IDLE)
        loader.listener?.onAdFailed(
            error.code,
            AdLoader.convertDuration(System.currentTimeMillis() - loader.loadStartTime),
            error.message
        )
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        loader.cancelCountDown()
        loader.setState(AdState.IDLE)
        // Error 10000001 carries one message joining the ad unit id, the MAX code and message and
        // the mediated network code and message, separated by decrypted strings and ended by a
        // full-width closing parenthesis.
        loader.listener?.onAdError(
            AdErrorCode.create(
                10000001,
                StringDecryptor.decrypt("", "") +
                        ad.adUnitId +
                        StringDecryptor.decrypt("", "") +
                        error.code +
                        StringDecryptor.decrypt("", "") +
                        error.message +
                        StringDecryptor.decrypt("", "") +
                        error.mediatedNetworkErrorCode +
                        StringDecryptor.decrypt("", "") +
                        error.mediatedNetworkErrorMessage +
                        '）'
            )
        )
    }
}
