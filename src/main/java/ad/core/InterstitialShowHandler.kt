/*
 * Shows an interstitial for a slot, or reports why it cannot. With a slot, a new listener is
 * attached before show is called, so events from this show reach that listener. Without a slot, an
 * error is chosen from the SDK init state and sent to the host callback and to analytics. Loading
 * UI is then scheduled to hide and cached ads are refreshed.
 */
package ad.core

import ad.report.AdSlot
import app.util.AnalyticsHelper
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import strings.StringDecryptor

class InterstitialShowHandler : (AdSlot?) -> Boolean {
    override fun invoke(slot: AdSlot?): Boolean {
        if (slot != null) {
            slot.showCallback = InterstitialAdListener()
            slot.adLoader?.show()
        } else {
            // NONE maps to code 10000017 and SUCCESS to 10000003. FAIL builds 10000018, with its
            // message template formatted with the current ad unit id.
            val errorInfo = when (AdController.initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(10000017)
                SdkInitState.FAIL -> {
                    val unitId = AdController.adUnitId
                    AdErrorCode(
                        10000018,
                        String.format(
                            AdErrorCode.fromCode(10000018).message,
                            unitId
                        )
                    )
                }

                SdkInitState.SUCCESS -> AdErrorCode.fromCode(10000003)
            }
            AdsSdkHub.callBack?.onInterstitialShowFail(errorInfo.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorInfo.message,
                errorInfo.code
            )
            AdsSdkHub.scheduleHideLoading()
            AdManager.refreshCachedAds(StringDecryptor.decrypt("", ""))
        }
        // True is returned on both paths, so the result does not tell a shown ad from a reported
        // failure.
        return true
    }
}
