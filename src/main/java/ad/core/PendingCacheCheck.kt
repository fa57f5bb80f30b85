/*
 * Runs one delayed check in a coroutine: it waits, logs the wait and pending count, then either
 * retries via AdManager.requestAd or ends the attempt.
 */
package ad.core

import ad.report.AdSlot
import app.util.DebugLog
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import strings.StringDecryptor

// After the delay, requests the ad again while entries are still pending; otherwise reports no ad.
internal class PendingCacheCheck(
    val delaySeconds: Int,
    val pendingMap: LinkedHashMap<Any?, Boolean>,
    val key: String,
    val callback: (AdSlot?) -> Boolean,
    val calledFlag: Ref.BooleanRef
) {
    suspend fun run() {
        // Seconds become milliseconds, so a delaySeconds of 3 waits 3000 ms.
        delay(delaySeconds * 1000L)

        val debugMsg = StringDecryptor.decrypt(
            "", ""
        ) + delaySeconds +
                StringDecryptor.decrypt(
                    "",
                    ""
                ) + pendingMap.size
        DebugLog.debug(DebugLog.TAG, debugMsg)

        if (pendingMap.isNotEmpty()) {
            // Passing strict = false makes the retry non-strict, and it reuses the same key, delay
            // and callback.
            AdManager.requestAd(key, delaySeconds, callback, strict = false)
        } else {
            // The shared flag is set before the callback runs, so it already reads true while null
            // is delivered.
            calledFlag.element = true
            callback(null)
        }
    }
}
