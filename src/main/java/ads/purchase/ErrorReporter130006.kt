/*
 * Passes the HTTP status, billing code 130006 and its message to the callback through
 * AdTaskLauncher.invokeCallbackOnMain.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response

/**
 * 错误上报
 */
suspend fun errorReporter130006(
    response: Response,
    callback: (Boolean, Int, String?, Boolean) -> Boolean
) {
    AdTaskLauncher.invokeCallbackOnMain(
        response.code,
        callback, 130006,
        BillingCode.getMessageByCode(130006)
    )
}
