/*
 * Maps splash ad outcomes onto AdsSdkHub.callBack and skips them while it is null.
 */
package ad.core

import ad.report.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

class SplashAdCallback : AdCallback {
    override fun onSuccess() {
        AdsSdkHub.callBack?.onSplashShow()
    }
    override fun onFailure(errorCode: AdErrorCode) {
        AdsSdkHub.callBack?.onSplashShowFail(errorCode.message)
    }
    override fun onResult(result: Boolean) {
        // The boolean is ignored, so any result reports a close.
        AdsSdkHub.callBack?.onSplashClose()
    }
}
