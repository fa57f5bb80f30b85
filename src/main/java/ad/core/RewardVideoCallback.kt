/*
 * Relays reward video events to AdsSdkHub.callBack. Each of the three events calls
 * AdsSdkHub.scheduleHideLoading first, even when the callback is null.
 */
package ad.core

import ad.report.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

class RewardVideoCallback : AdCallback {
    override fun onSuccess() {
        AdsSdkHub.scheduleHideLoading()
        AdsSdkHub.callBack?.onRewardVideoShow()
    }
    override fun onFailure(errorCode: AdErrorCode) {
        AdsSdkHub.scheduleHideLoading()
        AdsSdkHub.callBack?.onRewardVideoShowFail(errorCode.message)
    }
    override fun onResult(result: Boolean) {
        AdsSdkHub.scheduleHideLoading()
        // Only a true result reports finish, and false reports close instead.
        if (result) AdsSdkHub.callBack?.onRewardVideoFinish()
        else AdsSdkHub.callBack?.onRewardVideoClose()
    }
}
