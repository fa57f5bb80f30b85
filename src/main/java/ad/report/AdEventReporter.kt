/*
 * Handles the lifecycle callbacks of one ad slot: request, load, failure, impression revenue,
 * error, click and close. Each handler writes a debug line, updates fields on the shared AdSlot
 * and forwards analytics built from the slot's config type and adPosition. A successful load
 * resets the retry state and releases loadWaiter with true. A load failure, or an error with code
 * 10000001, queues retryLoad on the main dispatcher. onAdRevenue fires the show callback, bumps
 * persisted counters, and reports to the analytics SDK, Adjust and the Facebook logger. onAdClosed
 * clears the showing flags and resets the slot.
 */
package ad.report

import ad.core.AdsSdkHub
import ad.core.ConsentLifecycleObserver
import ad.core.EncryptedAppender
import ad.core.ParamGuard
import ad.core.StringConstants
import ad.core.StringHelper
import ad.core.EncryptedBuilderAppender
import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.SharedPrefs
import constants.Strings
import strings.StringDecryptor

import android.os.Bundle
import android.text.TextUtils

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.facebook.FacebookSdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

/**
 * 负责事件上报/广告展示后的逻辑处理
 */
class AdEventReporter(val adState: AdSlot) {

    /**
     * Called when a load is requested. Only the debug log line is unconditional; the analytics
     * event is sent only in debug mode.
     */
    fun trackAdRequest() {
        val fe = this.adState.getDisplayName() + StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, fe)

        val adType = this.adState.config.type
        val adPosition = this.adState.config.adPosition

        // getSdk() may return null, and the safe call then skips tracking. A JSONException while
        // building params is printed and swallowed, so the caller never sees it.
        if (AnalyticsHelper.debugMode) {
            try {
                val params = JSONObject()
                params.put(StringDecryptor.decrypt("", ""), adType)
                params.put(StringDecryptor.decrypt("", ""), adPosition)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records a successful load. tag identifies the loaded source and code is only logged and
     * tracked. All slot fields are updated before loadWaiter is invoked, so code run by the waiter
     * sees the loaded state.
     */
    fun onAdLoaded(tag: String, code: Int) {
        val builder = StringBuilder().append(this.adState.getDisplayName())
            .append(StringDecryptor.decrypt("", "")).append(tag)
            .append('，')
        // bidPrice comes through a nullable adLoader. When adLoader is null, the StringBuilder
        // append writes the text "null" into the log line instead of failing.
        val bidPrice = this.adState.adLoader?.bidPrice
        val loaded = EncryptedAppender.appendEncrypted("", "", builder.append(bidPrice), code)
            .append(StringDecryptor.decrypt("", "")).toString()
        DebugLog.debug(DebugLog.TAG, loaded)
        this.adState.tag = tag
        // Clears any failure text that onAdFailed stored in label.
        this.adState.label = ""
        // Stamps the load time in epoch milliseconds, for example 1700000000000.
        this.adState.createdAt = System.currentTimeMillis()
        this.adState.adLoader?.showing = false
        // Resets the retry counter so a later failure starts counting again from zero.
        this.adState.retryCount = 0
        // The waiter is invoked but not cleared here; onAdRevenue sets it to null once the ad is
        // shown.
        this.adState.loadWaiter?.invoke(true)

        val type = this.adState.config.type
        val adPosition = this.adState.config.adPosition

        // Sits outside the debugMode check, so it runs on every load regardless of debug settings.
        ParamGuard.require(
            adPosition,
            StringHelper.transform("", "", type, "", ""),
            "", "", tag
        )

        if (AnalyticsHelper.debugMode) {
            try {
                val params = JSONObject()
                params.put(StringDecryptor.decrypt("", ""), type)
                params.put(StringDecryptor.decrypt("", ""), adPosition)
                params.put(StringDecryptor.decrypt("", ""), tag)
                params.put(StringDecryptor.decrypt("", ""), code)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Records a failed load. The log line chains the display name, errorCode, reason and
     * loadSeconds through the appender helpers, then adds a decrypted suffix.
     */
    fun onAdFailed(errorCode: Int, loadSeconds: Int, reason: String) {
        val failed = EncryptedAppender.appendEncrypted(
            "", "",
            EncryptedBuilderAppender.appendEncryptedToBuilder(
                "", "",
                EncryptedAppender.appendEncrypted("", "", StringBuilder().append(this.adState.getDisplayName()), errorCode),
                reason
            ),
            loadSeconds
        ).append(StringDecryptor.decrypt("", "")).toString()
        DebugLog.debug(DebugLog.TAG, failed)
        // Clears the tag that onAdLoaded set, so the slot no longer names a loaded source.
        this.adState.tag = ""
        // label keeps the latest failure: errorCode as written by appendEncrypted, then a
        // decrypted string, then reason. For example, reason "timeout" ends the label with
        // "timeout". onAdLoaded clears it again.
        this.adState.label = EncryptedAppender.appendEncrypted("", "", StringBuilder(), errorCode)
            .append(StringDecryptor.decrypt("", "")).append(reason).toString()

        // Each failure creates a new scope on Dispatchers.Main, which is not bound to any
        // lifecycle. The retry is posted, not run inline, so the logging and tracking below do not
        // wait for it.
        CoroutineScope(Dispatchers.Main).launch { retryLoad(adState) }

        val adType = this.adState.config.type
        val adPosition = this.adState.config.adPosition
        ParamGuard.require(
            adPosition,
            StringHelper.transform("", "", adType, "", ""),
            "", "", reason
        )
        // The failure event carries type, position, loadSeconds, errorCode and reason, and is sent
        // only in debug mode.
        if (AnalyticsHelper.debugMode) {
            try {
                val params = JSONObject()
                params.put(StringDecryptor.decrypt("", ""), adType)
                params.put(StringDecryptor.decrypt("", ""), adPosition)
                params.put(StringDecryptor.decrypt("", ""), loadSeconds)
                params.put(StringDecryptor.decrypt("", ""), errorCode)
                params.put(StringDecryptor.decrypt("", ""), reason)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Handles an impression with revenue. The precision argument is later passed to Adjust as the
     * placement, and currency is sent as a partner parameter.
     */
    fun onAdRevenue(
        adNetwork: String,
        revenue: Double,
        currency: String,
        precision: String,
        creativeId: String
    ) {
        ParamGuard.require(
            currency,
            StringHelper.transform("", "", adNetwork, "", ""),
            "", "", precision
        )
        val message = EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder().append(this.adState.getDisplayName()), adNetwork)
            .append(StringDecryptor.decrypt("", "")).append(revenue).toString()
        val logTag = DebugLog.TAG
        DebugLog.debug(logTag, message)
        // Tells the show caller the ad is on screen. Dropping loadWaiter stops a later load from
        // invoking a stale waiter.
        this.adState.showCallback?.onSuccess()
        this.adState.loadWaiter = null
        this.adState.adLoader?.showing = true

        // 按广告类型累计展示次数
        if (StringDecryptor.decrypt("", "") == this.adState.config.type) {
            // A missing preferences object reads as 0, so the counter restarts at 1. For example,
            // a stored value of 4 becomes 5.
            val prefs = SharedPrefs.getInstance()
            val key = SharedPrefs.interstitialShowCountKey
            val count = (prefs.getPreferences()?.getInt(key, 0) ?: 0) + 1
            SharedPrefs.getInstance().put(key, count)
            DebugLog.debug(logTag, StringDecryptor.decrypt("", "") + count)
        } else if (StringDecryptor.decrypt("", "") == this.adState.config.type) {
            val prefs = SharedPrefs.getInstance()
            val key = SharedPrefs.splashShowCountKey
            val count = (prefs.getPreferences()?.getInt(key, 0) ?: 0) + 1
            SharedPrefs.getInstance().put(key, count)
            DebugLog.debug(logTag, StringDecryptor.decrypt("", "") + count)
        }

        // For three specific slot types the app is marked as showing a full-screen ad and the
        // loading UI is scheduled to hide. onAdClosed sets the flag back to false for three types.
        if (StringDecryptor.decrypt("", "") == this.adState.config.type ||
            StringDecryptor.decrypt("", "") == this.adState.config.type ||
            StringDecryptor.decrypt("", "") == this.adState.config.type
        ) {
            ConsentLifecycleObserver.fullScreenAdShowing = true
            AdsSdkHub.scheduleHideLoading()
        }

        val eventType = this.adState.config.type
        // Branches are tried in order and the first match wins. Every branch sends revenue × 1000
        // and creativeId; for example, 0.0025 is sent as 2.5. A type matching no branch sends
        // nothing. None of this depends on debugMode or trackEnabled.
        when (eventType) {
            StringDecryptor.decrypt("", "") -> {
                val scaled = revenue * 1000
                try {
                    val params = JSONObject()
                    params.put(StringDecryptor.decrypt("", ""), scaled)
                    params.put(StringDecryptor.decrypt("", ""), creativeId)
                    AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            StringDecryptor.decrypt("", "") -> {
                val scaled = revenue * 1000
                try {
                    val params = JSONObject()
                    params.put(StringDecryptor.decrypt("", ""), scaled)
                    params.put(StringDecryptor.decrypt("", ""), creativeId)
                    AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            StringDecryptor.decrypt("", "") -> {
                val scaled = revenue * 1000
                try {
                    val params = JSONObject()
                    params.put(StringDecryptor.decrypt("", ""), scaled)
                    params.put(StringDecryptor.decrypt("", ""), creativeId)
                    AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            StringDecryptor.decrypt("", "") -> {
                val scaled = revenue * 1000
                try {
                    val params = JSONObject()
                    params.put(StringDecryptor.decrypt("", ""), scaled)
                    params.put(StringDecryptor.decrypt("", ""), creativeId)
                    AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            StringDecryptor.decrypt("", "") -> {
                val scaled = revenue * 1000
                try {
                    val params = JSONObject()
                    params.put(StringDecryptor.decrypt("", ""), scaled)
                    params.put(StringDecryptor.decrypt("", ""), creativeId)
                    AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

        val pt = this.adState.config.type
        val ad = this.adState.config.adPosition
        // Same × 1000 scaling as above, but this event also carries type, position and network,
        // and is sent only when trackEnabled is true.
        val changed = revenue * 1000
        ParamGuard.require(
            ad,
            StringHelper.transform("", "", pt, "", ""),
            "", "", adNetwork
        )
        if (AnalyticsHelper.trackEnabled) {
            try {
                val params = JSONObject()
                params.put(StringDecryptor.decrypt("", ""), pt)
                params.put(StringDecryptor.decrypt("", ""), ad)
                params.put(StringDecryptor.decrypt("", ""), adNetwork)
                params.put(StringDecryptor.decrypt("", ""), changed)
                params.put(StringDecryptor.decrypt("", ""), creativeId)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        val adType1 = this.adState.config.type
        // Maps the slot type to an index. stringValue4→1, stringValue2→2, stringValue3→3,
        // stringValue1→4, stringValue5→5, and any other type→0. The index selects the counter key,
        // the Adjust callback value and the Facebook event name below.
        val newUserRevenueCost =
            if (StringConstants.stringValue4 == adType1) 1
            else if (StringConstants.stringValue2 == adType1) 2
            else if (StringConstants.stringValue3 == adType1) 3
            else if (StringConstants.stringValue1 == adType1) 4
            else if (StringConstants.stringValue5 == adType1) 5
            else 0

        val adPosition1 = this.adState.config.adPosition
        ParamGuard.require(
            adNetwork,
            StringHelper.transform("", "", adPosition1, "", ""),
            "", "", currency
        )
        // The per-type counter key is a decrypted prefix plus the index; for example, index 3
        // gives the prefix followed by "3". The put below rebuilds the same key rather than
        // reusing countKey, and stores the old value plus one.
        val countKey = StringDecryptor.decrypt("", "") + newUserRevenueCost
        val typeCount = SharedPrefs.getInstance().getPreferences()?.getInt(countKey, 0) ?: 0
        SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + newUserRevenueCost, typeCount + 1)

        // Adjust receives the unscaled revenue, not the × 1000 figure. It also gets the network as
        // network, adPosition as unit and precision as placement.
        val adjustAdRevenue = AdjustAdRevenue(StringDecryptor.decrypt("", ""))
        adjustAdRevenue.setRevenue(revenue, StringDecryptor.decrypt("", ""))
        adjustAdRevenue.setAdRevenueNetwork(adNetwork)
        adjustAdRevenue.setAdRevenueUnit(adPosition1)
        adjustAdRevenue.setAdRevenuePlacement(precision)
        adjustAdRevenue.addCallbackParameter(StringDecryptor.decrypt("", ""), creativeId)
        // Maps the index back to a type constant. Both index 1 and index 0 yield stringValue4, so
        // an unknown type is reported to Adjust as that constant.
        adjustAdRevenue.addCallbackParameter(
            StringDecryptor.decrypt("", ""),
            if (2 == newUserRevenueCost) {
                StringConstants.stringValue2
            } else if (3 == newUserRevenueCost) {
                StringConstants.stringValue3
            } else if (4 == newUserRevenueCost) {
                StringConstants.stringValue1
            } else if (5 == newUserRevenueCost) {
                StringConstants.stringValue5
            } else {
                StringConstants.stringValue4
            }
        )
        adjustAdRevenue.addPartnerParameter(StringDecryptor.decrypt("", ""), currency)
        adjustAdRevenue.addPartnerParameter(StringDecryptor.decrypt("", ""), adPosition1)
        Adjust.trackAdRevenue(adjustAdRevenue)

        // If the Facebook SDK is not initialized, an error is logged and the Facebook event is
        // skipped. The Adjust event above has already been sent either way.
        if (!FacebookSdk.isInitialized()) {
            val err = StringDecryptor.decrypt("", "")
            DebugLog.error(DebugLog.TAG, err)
        } else {
            // Index 1–5 selects a key constant, and the mapping is not in numeric order: 1→key3,
            // 2→key2, 3→key1, 4→key5, 5→key4. Index 0 gives an empty name, which skips both the
            // event and its debug line.
            val eventName =
                if (1 == newUserRevenueCost) {
                    Strings.key3
                } else if (2 == newUserRevenueCost) {
                    Strings.key2
                } else if (3 == newUserRevenueCost) {
                    Strings.key1
                } else if (4 == newUserRevenueCost) {
                    Strings.key5
                } else if (5 == newUserRevenueCost) {
                    Strings.key4
                } else if (7 == newUserRevenueCost) {
                    Strings.key1
                } else {
                    ""
                }
            if (!TextUtils.isEmpty(eventName)) {
                // The activity reference is only checked for presence and is not passed to the
                // logger. eventsLogger may itself be null, in which case nothing is logged even
                // with a live activity.
                val activity = AdsSdkHub.activityRef.get()
                if (activity != null) {
                    val b = Bundle()
                    b.putString(StringDecryptor.decrypt("", ""), eventName)
                    b.putString(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
                    AdsSdkHub.eventsLogger?.logEvent(StringDecryptor.decrypt("", ""), revenue, b)
                }
                DebugLog.debug(
                    DebugLog.TAG,
                    StringDecryptor.decrypt("", "") + revenue + StringDecryptor.decrypt("", "")
                )
            }
        }
        // A separate persisted counter is bumped only when both the network and the slot type
        // match the decrypted values. It increments with the same default of 0 as the counters
        // above.
        if (StringDecryptor.decrypt("", "") == adNetwork &&
            StringDecryptor.decrypt("", "") == this.adState.config.type
        ) {
            val prefs = SharedPrefs.getInstance()
            val key = SharedPrefs.networkShowCountKey
            val count = prefs.getPreferences()?.getInt(key, 0) ?: 0
            SharedPrefs.getInstance().put(key, count + 1)
        }
    }

    /**
     * Handles a show or runtime error. The show callback is notified first, and only code 10000001
     * queues a retry. Any other code just fails the show.
     */
    fun onAdError(error: AdErrorCode) {
        val fe = this.adState.getDisplayName() + StringDecryptor.decrypt("", "") +
            error.code + StringDecryptor.decrypt("", "") + error.message
        DebugLog.debug(DebugLog.TAG, fe)
        this.adState.showCallback?.onFailure(error)
        if (error.code == 10000001) {
            CoroutineScope(Dispatchers.Main).launch { retryLoad(adState) }
        }

        val type = this.adState.config.type
        val message = error.message
        val code = error.code
        // Sent on every error, with no debugMode or trackEnabled check.
        AnalyticsHelper.trackIntEvent(type, message, code)
    }

    /**
     * Records a click. The analytics event has the same shape as the impression event in
     * onAdRevenue, but has no creativeId, and revenue is again scaled by 1000 when trackEnabled is
     * true.
     */
    fun trackAdClick(adNetwork: String, revenue: Double) {
        val message = EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder().append(this.adState.getDisplayName()), adNetwork)
            .append(StringDecryptor.decrypt("", "")).append(revenue).toString()
        DebugLog.debug(DebugLog.TAG, message)

        val pt = this.adState.config.type
        val ad = this.adState.config.adPosition
        val changed = revenue * 1000
        ParamGuard.require(
            ad,
            StringHelper.transform("", "", pt, "", ""),
            "", "", adNetwork
        )
        if (AnalyticsHelper.trackEnabled) {
            try {
                val params = JSONObject()
                params.put(StringDecryptor.decrypt("", ""), pt)
                params.put(StringDecryptor.decrypt("", ""), ad)
                params.put(StringDecryptor.decrypt("", ""), adNetwork)
                params.put(StringDecryptor.decrypt("", ""), changed)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), params)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        if (StringDecryptor.decrypt("", "") == adNetwork &&
            StringDecryptor.decrypt("", "") == this.adState.config.type
        ) {
            // Uses the click counter key rather than the show counter, under the same
            // network-and-type condition as onAdRevenue.
            val prefs = SharedPrefs.getInstance()
            val key = SharedPrefs.networkClickCountKey
            val count = prefs.getPreferences()?.getInt(key, 0) ?: 0
            SharedPrefs.getInstance().put(key, count + 1)
        }
    }

    /**
     * Records the close; finished is passed straight to the show callback.
     */
    fun onAdClosed(finished: Boolean) {
        DebugLog.debug(
            DebugLog.TAG,
            this.adState.getDisplayName() + StringDecryptor.decrypt("", "") + finished
        )
        this.adState.adLoader?.showing = false
        // The callback runs before reset(), so whatever reset() changes has not happened yet while
        // the caller handles the result.
        this.adState.showCallback?.onResult(finished)
        this.adState.reset()
        if (StringDecryptor.decrypt("", "") == this.adState.config.type ||
            StringDecryptor.decrypt("", "") == this.adState.config.type ||
            StringDecryptor.decrypt("", "") == this.adState.config.type
        ) {
            // Clears the full-screen flag that onAdRevenue set, so later consent or lifecycle
            // checks no longer treat an ad as on screen.
            ConsentLifecycleObserver.fullScreenAdShowing = false
        }
    }
}
