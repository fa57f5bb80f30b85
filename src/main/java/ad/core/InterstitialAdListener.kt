/*
 * Relays AdCallback events to AdsSdkHub.callBack as interstitial show, show failure (with the
 * error message) and close; onResult calls close whatever isSuccess is.
 */
package ad.core

import ad.report.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

class InterstitialAdListener : AdCallback {
    override fun onSuccess() {
        AdsSdkHub.application
        AdsSdkHub.callBack?.onInterstitialShow()
    }

    override fun onFailure(error: AdErrorCode) {
        AdsSdkHub.application
        AdsSdkHub.callBack?.onInterstitialShowFail(error.message)
    }

    override fun onResult(isSuccess: Boolean) {
        AdsSdkHub.callBack?.onInterstitialClose()
    }
}
