/*
 * Logs a debug line and then calls the order fetcher; because refresh is a suspend function, it
 * can only be called from a coroutine.
 */
package ad.core

import ads.purchase.UnAckOrderFetcher
import app.util.DebugLog
import strings.StringDecryptor

/**
 * 刷新任务
 */
object UnAckOrderJob {
    /**
     * 执行刷新
     */
    suspend fun refresh() {
        DebugLog.debug(
            DebugLog.TAG, StringDecryptor.decrypt(
                "", ""
            )
        )
        UnAckOrderFetcher.fetch()
    }
}
