/*
 * Runs a single purchase acknowledgement step: refresh() writes a debug log line, then suspends in
 * ackSendTask with the purchase token passed to the constructor.
 */
package ad.core

import ads.purchase.ackSendTask
import app.util.DebugLog
import strings.StringDecryptor

/**
 * 带参数的刷新任务
 */
class AckPurchaseJob(
    private val purchaseToken: String,
) {
    /**
     * 执行刷新
     */
    suspend fun refresh() {
        DebugLog.debug(
            DebugLog.TAG, StringDecryptor.decrypt(
                "", ""
            )
        )
        ackSendTask(purchaseToken)
    }
}
