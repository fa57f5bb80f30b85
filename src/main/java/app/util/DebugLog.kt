package app.util

import android.util.Log
import config.Config
import core.AdsSdkHub
import strings.StringDecryptor

object DebugLog {
    val tag = StringDecryptor.decrypt("", "")

    fun debug(tag: String, msg: String?) {
        if (!AdsSdkHub.verboseLog && Config.loadCount != 1) return
        msg?.let { Log.d(tag ?: this.tag, msg, null) }
    }

    fun error(tag: String, msg: String?) {
        if (!AdsSdkHub.verboseLog && Config.loadCount != 1) return
        msg?.let { Log.e(tag ?: this.tag, msg, null) }
    }
}
