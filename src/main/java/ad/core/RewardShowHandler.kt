/*
 * Shows a rewarded video for a slot, or reports why it cannot. With a slot, a fresh callback is
 * attached before show is called. Without one, the init state picks the error code (NONE, FAIL
 * with the ad unit id formatted in, or SUCCESS). The code goes to the host callback and analytics.
 * Loading UI is then scheduled to hide and cached ads are refreshed.
 */
package ad.core

import ad.core.AdController.initState
import ad.core.AdController.adUnitId
import ad.report.AdSlot
import app.util.AnalyticsHelper
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import strings.StringDecryptor

internal class RewardShowHandler : (AdSlot?) -> Boolean {
    override fun invoke(slot: AdSlot?): Boolean {
        if (slot != null) {
            slot.showCallback = RewardVideoCallback()
            slot.adLoader?.show()
        } else {
            val errorCode = when (initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(10000017)
                SdkInitState.FAIL -> AdErrorCode(
                    10000018,
                    String.format(AdErrorCode.fromCode(10000018).message, adUnitId)
                )
                SdkInitState.SUCCESS -> AdErrorCode.fromCode(10000003)
            }
            AdsSdkHub.callBack?.onRewardVideoShowFail(errorCode.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt(
                    "", ""
                ), errorCode.message, errorCode.code
            )
            AdsSdkHub.scheduleHideLoading()
            AdManager.refreshCachedAds(
                StringDecryptor.decrypt("", "")
            )
        }
        return true
    }
}
