/*
 * Reports a failed HTTP response through AdTaskLauncher.ackPurchase with code 500006 and its
 * BillingCode message.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode
import okhttp3.Response

/**
 * 异步上报响应错误：封装 Response 详情
 */
suspend fun reportResponseError(response: Response, msg: String) {
    // The HTTP status is passed on as the status value, in place of a fixed code.
    val baseCode = response.code
    val errorMsg = BillingCode.getMessageByCode(500006)
    AdTaskLauncher.ackPurchase(baseCode, errorMsg, 500006, msg)
}
