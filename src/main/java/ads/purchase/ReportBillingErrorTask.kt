/*
 * Reports a billing failure through AdTaskLauncher.ackPurchase with status -1 and code 500003,
 * using its BillingCode message and passing the caller's text as detail.
 */
package ads.purchase

import com.example.ad_lib.sdk.bean.BillingCode

/**
 * 异步上报支付错误：携带完整错误信息
 */
suspend fun reportBillingError(msg: String) {
    val errorMsg = BillingCode.getMessageByCode(500003)
    AdTaskLauncher.ackPurchase(-1, errorMsg, 500003, msg)
}
