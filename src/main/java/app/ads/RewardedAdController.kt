/*
 * Loads and shows a rewarded ad through MaxRewardedAd. load records the unit id and listener,
 * ignores calls made while a load is running and fails early when no activity is available. It
 * then attaches AdListener and a revenue listener and starts the request inside a ThreadUtils.post
 * block. show only displays the ad once isReady reports true, and otherwise reports an error.
 */
package app.ads

import ad.core.AdsSdkHub
import ad.report.AdEventReporter
import ad.report.AdState
import ad.report.ManagedAdLoader
import app.util.DebugLog
import app.util.ThreadUtils
import com.applovin.mediation.ads.MaxRewardedAd
import com.example.ad_lib.sdk.enums.AdErrorCode
import strings.StringDecryptor

class RewardedAdController : ManagedAdLoader() {

    var rewardedAd: MaxRewardedAd? = null
    var isRewarded: Boolean = false

    override fun reload() {
        adUnitId?.let { load(it, listener) }
    }

    override val placement: String
        get() = StringDecryptor.decrypt("", "")

    override fun load(unity: String, eventReporter: AdEventReporter?) {
        adUnitId = unity
        listener = eventReporter
        // The unit id and listener are already replaced before this guard returns.
        if (state == AdState.LOADING) {
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt(""
                    , "")
            )
            return
        }
        startCountDownAsync()
        state = AdState.LOADING
        loadStartTime = System.currentTimeMillis()

        val act = AdsSdkHub.activityRef.get()
        // Without an activity, the countdown started above is cancelled and error 30000001 goes to
        // onAdFailed. state is left as LOADING here.
        if (act == null) {
            cancelCountDown()
            val failed = AdErrorCode.fromCode(30000001)
            listener?.onAdFailed(failed.code, 0, failed.message)
            return
        }
        rewardedAd = MaxRewardedAd.getInstance(unity)
        rewardedAd?.setListener(AdListener(this))
        rewardedAd?.setRevenueListener { ad ->
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt(""
                    , "")
            )
            // Revenue is stored and tracked, but not sent to the listener here.
            revenue = ad.revenue
            AdSdkInitializer.trackRevenue(ad)
        }
        ThreadUtils.post {
            // The load and its request tracking run together in the posted block.
            rewardedAd?.loadAd()
            listener?.trackAdRequest()
        }
    }

    override val isAvailable: Boolean
        get() = rewardedAd?.isReady ?: false

    override fun show() {
        if (isAvailable) {
            rewardedAd?.let { ad ->
                val app = AdsSdkHub.application
                ad.showAd(AdsSdkHub.activityRef.get())
            }
        } else {
            // When the ad is not ready, nothing is shown and error 10000003 goes to onAdError.
            listener?.onAdError(AdErrorCode.fromCode(10000003))
        }
    }

}
