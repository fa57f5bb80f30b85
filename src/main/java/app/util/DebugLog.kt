/*
 * Sends debug and error messages to Android's log only when AdsSdkHub verbose logging is on or
 * NetworkUtils.logSwitch equals 1.
 */
package app.util

import android.util.Log
import ads.purchase.NetworkUtils
import ad.core.AdsSdkHub
import strings.StringDecryptor

object DebugLog {
    @JvmField
    val TAG = StringDecryptor.decrypt("", "")

    @JvmStatic
    fun debug(tag: String, msg: String?) {
        // Either flag alone enables output; with both off, nothing is logged.
        if (!AdsSdkHub.verboseLog && NetworkUtils.logSwitch != 1) return
        msg?.let { Log.d(tag, msg, null) }
    }

    fun error(tag: String, msg: String?) {
        if (!AdsSdkHub.verboseLog && NetworkUtils.logSwitch != 1) return
        // A null message is skipped silently, even when logging is enabled.
        msg?.let { Log.e(tag, msg, null) }
    }
}
