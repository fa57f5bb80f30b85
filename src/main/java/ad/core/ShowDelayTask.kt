/*
 * After a 300 ms delay, decides whether to show the splash ad. It uses the resumed flag and the
 * lastTime timestamp in ConsentLifecycleObserver as a handshake: a call made before the config is
 * ready records a time, and a later call shows the splash only if it comes within 3000 ms of that
 * time.
 */
package ad.core

import app.util.DebugLog
import kotlinx.coroutines.delay
import ads.purchase.NetworkUtils
import strings.StringDecryptor

// 延迟 300ms 后根据标志位决定是否展示开屏
suspend fun showDelayTask() {
    delay(300)
    if (ConsentLifecycleObserver.resumed) {
        ConsentLifecycleObserver.resumed = false
        // Example: with lastTime 1000 ms before now, the splash is shown; at 3500 ms after
        // lastTime only a debug line is logged. In both cases the flag has already been cleared.
        if (System.currentTimeMillis() - ConsentLifecycleObserver.lastTime < 3000) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            AdController.showSplash()
        } else {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        }
    } else if (NetworkUtils.isConfigured) {
        ConsentLifecycleObserver.resumed = false
        AdController.showSplash()
    } else {
        // Not yet configured, so the flag and timestamp are recorded for a later call to act on.
        ConsentLifecycleObserver.resumed = true
        ConsentLifecycleObserver.lastTime = System.currentTimeMillis()
    }
}
