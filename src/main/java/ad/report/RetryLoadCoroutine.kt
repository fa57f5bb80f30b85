package ad.report

import app.util.DebugLog
import kotlinx.coroutines.delay
import strings.StringDecryptor as Strings
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.math.pow

suspend fun retryLoad(slot: AdSlot) {
    slot.retryCount++
    if (slot.retryCount > 1) {
        DebugLog.debug(DebugLog.TAG, slot.getDisplayName() + Strings.decrypt("", ""))
        return
    }

    val delaySeconds = min(3.0.pow(slot.retryCount).toInt(), 60)
    val delayMs = TimeUnit.SECONDS.toMillis(delaySeconds.toLong())
    delay(delayMs)

    if (!slot.isLoaded()) {
        DebugLog.debug(DebugLog.TAG, slot.getDisplayName() + Strings.decrypt("", "") + slot.retryCount + Strings.decrypt("", ""))
        slot.adLoader?.show()
    }
}
