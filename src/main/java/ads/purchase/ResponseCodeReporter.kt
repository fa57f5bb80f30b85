/*
 * Reports billing code 130004 to the callback, with its message template filled in with the HTTP
 * status code using the English locale.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response
import java.util.Locale

/**
 * 上报带 HTTP 状态码的错误
 */
suspend fun responseCodeReporter(
    response: Response,
    callback: (Boolean, Int, String?, Boolean) -> Boolean
) {
    AdTaskLauncher.invokeCallbackOnMain(
        response.code,
        callback,
        130004,
        String.format(Locale.ENGLISH, BillingCode.getMessageByCode(130004), response.code)
    )
}
