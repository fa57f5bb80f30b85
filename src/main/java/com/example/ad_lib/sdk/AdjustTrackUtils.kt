/*
 * Sends Adjust events to the Adjust SDK and writes debug logs around each call. A null event is
 * logged and dropped, and a tracked event is logged as JSON.
 */
package com.example.ad_lib.sdk

import strings.StringDecryptor

import ad.core.AdsSdkHub

import app.util.DebugLog
import app.util.JsonUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent

object AdjustTrackUtils {

    fun trackEvent(adjustEvent: AdjustEvent?) {
        val application = AdsSdkHub.application
        // When adjustInitialized is false, a log line is written but tracking still goes ahead.
        if (!AdsSdkHub.adjustInitialized) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        }
        if (adjustEvent == null) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        Adjust.trackEvent(adjustEvent)
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + JsonUtils.toJson(adjustEvent))
    }
}
