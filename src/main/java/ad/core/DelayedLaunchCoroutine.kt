/*
 * Waits one second, then launches showDelayTask on the main dispatcher only if the ad SDK reports
 * it is initialized; a debug line is logged in both cases.
 */
package ad.core

import app.ads.AdSdkInitializer
import app.util.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import strings.StringDecryptor

suspend fun DelayedLaunchCoroutine() {
    delay(1000)
    if (AdSdkInitializer.initialized) {
        CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
            showDelayTask()
        }

    }
    DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
}
