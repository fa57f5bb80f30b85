/*
 * Retries a slot's ad load once. The first call raises retryCount to 1 and waits min(3^1, 60) = 3
 * seconds, then reloads if the slot is still not loaded. Later calls only log and return until
 * reset sets retryCount back to 0.
 */
package ad.report

import app.util.DebugLog
import kotlinx.coroutines.delay
import strings.StringDecryptor
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

suspend fun retryLoad(slot: AdSlot) {
    slot.retryCount++
    if (slot.retryCount > 1) {
        DebugLog.debug(DebugLog.TAG, slot.getDisplayName() + StringDecryptor.decrypt("", ""))
        return
    }

    val delaySeconds = min(3.0.pow(slot.retryCount).toInt(), 60)
    val delayMs = TimeUnit.SECONDS.toMillis(delaySeconds.toLong())
    delay(delayMs)

    if (!slot.isLoaded()) {
        DebugLog.debug(DebugLog.TAG, slot.getDisplayName() + StringDecryptor.decrypt("", "") + slot.retryCount + StringDecryptor.decrypt("", ""))
        slot.adLoader?.reload()
    }
}
