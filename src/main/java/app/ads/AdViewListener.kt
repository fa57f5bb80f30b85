/*
 * Forwards AppLovin MAX banner callbacks to the owning AppLovinBanner and its reporting listener,
 * and places the loaded ad view on screen. On load it stores a bid price taken from the ad's
 * revenue and notifies the listener. It then positions the container from
 * AdController.bannerLocation, shows it, and makes the ad view its only child. Load failures hide
 * the container, display failures become an error report, and clicks report the network with the
 * banner's stored revenue.
 */
package app.ads

import ad.core.AdController
import android.app.Activity
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.sdk.AppLovinSdkUtils
import com.example.ad_lib.sdk.enums.AdErrorCode
import strings.StringDecryptor

class AdViewListener(
    private val banner: AppLovinBanner,
    private val activity: Activity?
) : MaxAdViewAdListener {

    override fun onAdLoaded(ad: MaxAd) {
        // floorPrice starts as the revenue MAX reports and becomes 0.1 only when the network name
        // equals the decrypted name and the revenue is exactly 0.0.
        var floorPrice = ad.revenue
        // 特定广告网络收益为 0 时使用默认值
        if (StringDecryptor.decrypt("", "") == ad.networkName && 0.0 == floorPrice) {
            floorPrice = 0.1
        }
        banner.bidPrice = floorPrice

        banner.listener?.onAdLoaded(ad.networkName, 0)

        // 设置广告位置
        val layoutParams = banner.container?.layoutParams as FrameLayout.LayoutParams
        // A bannerLocation of 0 selects the bottom edge; any other value selects the top.
        if (AdController.bannerLocation == 0) {
            layoutParams.gravity = Gravity.BOTTOM
        } else {
            layoutParams.gravity = Gravity.TOP
        }
        banner.adView?.layoutParams = layoutParams

        // 设置广告容器位置
        if (AdController.bannerLocation == 0) {
            // The same params object is given horizontal centring before it is applied to the
            // container.
            layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        } else {
            layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }
        banner.container?.layoutParams = layoutParams
        banner.container?.visibility = View.VISIBLE
        // Clearing the container first leaves the current ad view as its only child; the ad view
        // then gets fresh full-width, 50 dp params.
        banner.container?.removeAllViews()

        banner.adView?.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, AppLovinSdkUtils.dpToPx(
                activity,
                50
            )
        )

        banner.container?.addView(banner.adView)
    }

    override fun onAdLoadFailed(adUnitId: String?, error: MaxError) {
        banner.listener?.onAdFailed(error.code, 0, error.message)

        // INVISIBLE hides the container but, unlike GONE, keeps its layout space.
        banner.container?.visibility = View.INVISIBLE
    }

    override fun onAdDisplayed(ad: MaxAd) {
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        // Code 10000001 carries the MAX error code and message between two decrypted fragments,
        // closed by a full-width parenthesis.
        banner.listener?.onAdError(
            AdErrorCode.create(
                10000001, StringDecryptor.decrypt(
                    "",
                    ""
                ) + error.code + StringDecryptor.decrypt("", "") + error.message + "）"
            )
        )
    }

    override fun onAdHidden(ad: MaxAd) {
    }

    override fun onAdClicked(ad: MaxAd) {
        // banner.revenue holds the last value written by the banner's revenue callback, not a
        // value read from this ad.
        banner.listener?.trackAdClick(ad.networkName, banner.revenue)
    }

    override fun onAdExpanded(ad: MaxAd) {
    }

    override fun onAdCollapsed(ad: MaxAd) {
    }
}
