/*
 * Relays AdCallback events to AdsSdkHub.callBack as banner show, show failure (with the error
 * message) and removal; does nothing when callBack is null.
 */
package ad.core

import ad.report.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

class BannerAdListener : AdCallback {
    override fun onSuccess() {
        AdsSdkHub.application
        AdsSdkHub.callBack?.onBannerShow()
    }

    override fun onFailure(error: AdErrorCode) {
        AdsSdkHub.application
        AdsSdkHub.callBack?.onBannerShowFail(error.message)
    }

    override fun onResult(isSuccess: Boolean) {
        AdsSdkHub.callBack?.onBannerRemoved()
    }
}
