/*
 * Tracks background and foreground transitions. onPause sets paused, and the next onStart runs
 * showDelayTask on the main dispatcher only when paused was set and the ad SDK is initialized. The
 * other fields are shared state this object never reads.
 */
package ad.core

import app.ads.AdSdkInitializer
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.util.DebugLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.StringDecryptor

object ConsentLifecycleObserver : DefaultLifecycleObserver {

    var fullScreenAdShowing = false
    var resumed = false
    var paused = false
    var lastTime = 0L
    override fun onStart(owner: LifecycleOwner) {
        // 从后台回到前台
        if (paused) {
            DebugLog.debug(
                DebugLog.TAG, StringDecryptor.decrypt(
                    "", ""
                )
            )
            if (AdSdkInitializer.initialized) {
                // A new scope is created on every return and is not tied to the owner's lifecycle.
                CoroutineScope(Dispatchers.Main).launch(Dispatchers.Main) {
                    showDelayTask()
                }
            }
        }
        // The flag is cleared even when the SDK was not initialized, so that return is not retried
        // later.
        paused = false
    }


    override fun onPause(owner: LifecycleOwner) {

        paused = true
        DebugLog.debug(
            DebugLog.TAG, StringDecryptor.decrypt(
                "", ""
            )
        )
    }

}
