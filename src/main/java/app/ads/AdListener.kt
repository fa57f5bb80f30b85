package app.ads

import ad.report.AdState
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener

/**
 * Rewarded ad listener: the interstitial one plus the reward. On hide it reports whether the reward was earned
 * (true = finished, false = closed early), then clears it.
 */
class AdListener(
    private val loader: RewardedAdController
) : MaxRewardedAdListener, MaxAdListener by InterstitialListener(loader) {

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        loader.isRewarded = true
    }

    override fun onAdHidden(ad: MaxAd) {
        loader.cancelCountDown()
        loader.setState(AdState.IDLE)
        loader.listener?.onAdClosed(loader.isRewarded)
        loader.isRewarded = false
    }
}
