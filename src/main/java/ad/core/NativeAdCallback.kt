/*
 * Forwards native ad outcomes to AdsSdkHub.callBack and does nothing while that callback is null.
 */
package ad.core

import ad.report.AdCallback
import com.example.ad_lib.sdk.enums.AdErrorCode

class NativeAdCallback : AdCallback {
    override fun onSuccess() {
        AdsSdkHub.callBack?.onNativeShow()
    }
    override fun onFailure(errorCode: AdErrorCode) {
        AdsSdkHub.callBack?.onNativeShowFail(errorCode.message)
    }
    /**
     * The boolean is ignored, so every result is reported as a removal.
     */
    override fun onResult(result: Boolean) {
        AdsSdkHub.callBack?.onNativeRemoved()
    }
}
