package ad.core

import ads.purchase.UnAckOrderFetcher
import app.util.DebugLog as Prefs
import strings.StringDecryptor

/**
 * 刷新任务
 */
object ConsentRefreshJob {
    /**
     * 执行刷新
     */
    suspend fun refresh() {
        Prefs.debug(
            Prefs.TAG, StringDecryptor.decrypt(
                "", ""
            )
        )
        UnAckOrderFetcher.fetch()
    }
}
