/*
 * Shows a native ad for a slot, or reports why it cannot. A slot is added to shownNativeSlots
 * before its callback is attached and show is called. A null slot is logged, and an error is
 * chosen from the SDK init state in the same way as for interstitials. That error goes to the host
 * callback and analytics.
 */
package ad.core

import ad.core.AdController.initState
import ad.core.AdController.adUnitId
import ad.core.AdController.shownNativeSlots
import ad.report.AdSlot
import app.util.AnalyticsHelper
import app.util.DebugLog
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import strings.StringDecryptor

internal class NativeShowHandler : (AdSlot?) -> Boolean {
    override fun invoke(slot: AdSlot?): Boolean {
        if (slot != null) {
            shownNativeSlots.add(slot)
            slot.showCallback = NativeAdCallback()
            slot.adLoader?.show()
        } else {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            val errorCode = when (initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(10000017)
                SdkInitState.FAIL -> AdErrorCode(
                    10000018,
                    String.format(AdErrorCode.fromCode(10000018).message, adUnitId)
                )
                SdkInitState.SUCCESS -> AdErrorCode.fromCode(10000003)
            }
            // Unlike the interstitial and rewarded paths, a failure here neither schedules hiding
            // of loading UI nor refreshes cached ads.
            AdsSdkHub.callBack?.onNativeShowFail(errorCode.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt(
                    "", ""
                ), errorCode.message, errorCode.code
            )
        }
        return true
    }
}
