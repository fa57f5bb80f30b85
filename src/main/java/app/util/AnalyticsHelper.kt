/*
 * Wraps the ThinkingData analytics SDK. getSdk lazily builds the shared instance from the ad SDK
 * hub's config, using the current activity or else the application as context. initFromConfig sets
 * the initialized flag and registers the TD distinct id and the cached user id as Adjust global
 * callback parameters. It also starts Adjust, on both the accepted and the rejected config path,
 * and installs dynamic super properties. Each track method builds a JSONObject and sends it
 * through getSdk, so events are dropped until initialization succeeds. Most methods are gated by
 * initialized, while trackSimpleEvent and trackIntEvent check trackEnabled, which this object
 * never sets itself.
 */
package app.util

import ad.core.AdsSdkHub
import android.content.Context
import android.content.ContextWrapper
import android.text.TextUtils
import billing.PurchaseTracker
import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.TDConfig
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.ThinkingConfig
import org.json.JSONException
import org.json.JSONObject
import ads.purchase.NetworkUtils
import strings.StringDecryptor
import java.util.TimeZone

/**
 * ThinkingData analytics SDK wrapper.
 */
object AnalyticsHelper {

    /**
     * Assigned in this object only by initFromConfig from the SDK's instance map; getSdk hides it
     * whenever initialized is false.
     */
    var sdkInstance: ThinkingAnalyticsSDK? = null
    /**
     * True once initFromConfig accepted a config with a non-empty app_id and server_url, and false
     * again after a rejected one.
     */
    var initialized = false

    /**
     * Gates only trackSimpleEvent and trackIntEvent, independently of initialized.
     */
    var trackEnabled = false
    var debugMode = false

    /**
     * Builds the dynamic super properties attached to every event.
     */
    fun commonProperties(context: Context): JSONObject {
        val properties = JSONObject()
        try {
            // Time zone display name in short, non-daylight form (style 0 is TimeZone.SHORT), plus
            // the ad SDK version name. The SDK calls this through the callback set at the end of
            // initFromConfig, so both values are read per event. A JSONException leaves the object
            // partly filled.
            properties.put(StringDecryptor.decrypt("", ""), TimeZone.getDefault().getDisplayName(false, 0))
            properties.put(StringDecryptor.decrypt("", ""), WCommercialSDK.getSDKVersionName(context))
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return properties
    }

    /**
     * Returns the SDK instance, initializing it from the SDK config on first use.
     * Returns null while the SDK is not initialized.
     */
    fun getSdk(): ThinkingAnalyticsSDK? {
        // Initialization is retried on every call while sdkInstance is null, for example when the
        // config was not yet loadable; any exception is printed and swallowed.
        if (sdkInstance == null) {
            try {
                val config = AdsSdkHub.loadSdkConfig()
                if (config != null) {
                    val thConfig = config.thConfig
                    if (thConfig != null) {
                        // When activityRef yields no activity the application is used; with
                        // neither, nothing is initialized on this call.
                        val activity = AdsSdkHub.activityRef.get()
                        if (activity != null) {
                            initFromConfig(activity, thConfig)
                        } else if (AdsSdkHub.application != null) {
                            initFromConfig(AdsSdkHub.application, thConfig)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // A later rejected config clears initialized without clearing sdkInstance, so null is
        // returned even though an instance exists.
        if (!initialized) {
            return null
        }
        return sdkInstance
    }

    fun initFromConfig(context: ContextWrapper, config: ThinkingConfig?) {
        // On a rejected config the flag is cleared and a message is logged, and Adjust is still
        // started before returning.
        if (config == null || TextUtils.isEmpty(config.app_id) || TextUtils.isEmpty(config.server_url)) {
            initialized = false
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            AdsSdkHub.initAdjust()
            return
        }

        val appId = config.app_id
        val serverUrl = config.server_url

        // Set before the SDK init so the initialized checks further down pass; this is the only
        // path here that sets it true.
        initialized = true

        val tdConfig = TDConfig.getInstance(
            context,
            appId.trim(),
            serverUrl.trim()
        )

        // Events are stamped in the time zone named by the decrypted id rather than the device's
        // zone.
        tdConfig.setDefaultTimeZone(TimeZone.getTimeZone(StringDecryptor.decrypt("", "")))
        tdConfig.mode = TDConfig.ModeEnum.NORMAL
        TDAnalytics.init(tdConfig)

        // The instance is looked up by the config's name in the SDK's static instance map; the
        // nullable cast yields null if the entry is missing.
        sdkInstance = TDAnalytics.sInstances[tdConfig.name] as ThinkingAnalyticsSDK?

        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))

        if (initialized) {
            // Logging is enabled when the hub's verbose flag is set or the remote switch equals 1.
            val isDebug = AdsSdkHub.verboseLog ||
                    NetworkUtils.analyticsLogSwitch == 1

            TDAnalytics.enableLog(isDebug)
        }

        // Set Adjust callback with TD distinct_id
        Adjust.addGlobalCallbackParameter(
            StringDecryptor.decrypt("", ""),
            TDAnalytics.getDistinctId()
        )

        // Adjust is started only after the distinct id parameter has been registered.
        AdsSdkHub.initAdjust()

        // Log in with the user id, if there is one
        if (initialized) {
            // The cached device id serves as the login account; a null or empty id skips both the
            // login and the second Adjust parameter.
            val userId = DeviceIdManager.getCachedId()
            if (!TextUtils.isEmpty(userId)) {
                TDAnalytics.login(userId)
                Adjust.addGlobalCallbackParameter(
                    StringDecryptor.decrypt("", ""),
                    userId
                )
            }
        }

        // Registered last; the SDK invokes this per event and keeps the captured context.
        TDAnalytics.setDynamicSuperProperties { commonProperties(context) }
    }

    /**
     * Enable auto-tracking for the configured event types
     */
    fun setAutoTrackEvents() {
        if (!initialized) return

        // -1 marks "no type seen yet", and later types are ORed into a bitmask. For example [1, 2,
        // 8] gives 1, then 3, then 11. An empty list passes -1 to enableAutoTrack.
        var eventTypes = -1
        val autoTrackTypes = NetworkUtils.autoTrackTypes
        for (type in autoTrackTypes) {
            if (eventTypes == -1) {
                eventTypes = type
            } else {
                eventTypes = eventTypes or type
            }
        }
        val logMsg = StringDecryptor.decrypt("", "") + eventTypes
        DebugLog.debug(DebugLog.TAG, logMsg)
        TDAnalytics.enableAutoTrack(eventTypes)
    }

    /**
     * Track event with multiple flags and conditional properties
     */
    fun trackEventWithFlags(eventName: String, flag1: Boolean, flag2: Boolean,
                    conditionKey: String?, number: Int, stringValue: String) {
        if (!initialized) {
            return
        }

        val properties = JSONObject()
        try {
            properties.put(StringDecryptor.decrypt("", ""), eventName)
            properties.put(StringDecryptor.decrypt("", ""), flag1)
            properties.put(StringDecryptor.decrypt("", ""), conditionKey)
            properties.put(StringDecryptor.decrypt("", ""), flag2)

            // number and stringValue are added only when flag2 is false.
            if (!flag2) {
                properties.put(StringDecryptor.decrypt("", ""), number)
                properties.put(StringDecryptor.decrypt("", ""), stringValue)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The event name is the decrypted constant, and eventName travels as a property; a null
        // from getSdk drops the event.
        getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
    }

    /**
     * Track event with value properties and a price looked up by the condition key
     */
    fun trackRevenue(orderId: String, conditionKey: String, value: String, rate: Int, price: Double,
                     currencyCode: String, flag: Boolean, count: Int, requestId: String) {
        if (!initialized) {
            return
        }

        val properties = JSONObject()
        try {
            properties.put(StringDecryptor.decrypt("", ""), orderId)
            properties.put(StringDecryptor.decrypt("", ""), conditionKey)
            properties.put(StringDecryptor.decrypt("", ""), value)
            properties.put(StringDecryptor.decrypt("", ""), rate)
            properties.put(StringDecryptor.decrypt("", ""), price)
            properties.put(StringDecryptor.decrypt("", ""), currencyCode)
            properties.put(StringDecryptor.decrypt("", ""), flag)
            properties.put(StringDecryptor.decrypt("", ""), count)
            properties.put(StringDecryptor.decrypt("", ""), requestId)

            // Price precedence: an entry in NetworkUtils.priceOverrides wins over
            // PurchaseTracker.productParams. With neither key present, no price property is added.
            val priceMap = PurchaseTracker.productParams
            val currencyMap = NetworkUtils.priceOverrides

            if (currencyMap.containsKey(conditionKey)) {
                properties.put(StringDecryptor.decrypt("", ""), currencyMap[conditionKey]?.toFloat())
            } else if (priceMap.containsKey(conditionKey)) {
                properties.put(StringDecryptor.decrypt("", ""), priceMap[conditionKey]?.toFloat())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
    }

    /**
     * Set user property flag value when it changed
     */
    fun setUserFlag(enabled: Boolean) {
        val properties = JSONObject()
        // The stored int is -1 when absent and otherwise 1 or 0. If the preferences are null this
        // becomes null, which matches neither value, so the write happens.
        val existingValue = SharedPrefs.getInstance().getPreferences()?.getInt(StringDecryptor.decrypt("", ""), -1)

        // The property is pushed only on the first call or on a change. Stored 1 with enabled true
        // skips; stored 0 with enabled true writes 1 and sends. This path is not gated by
        // initialized, so the preference can be updated while getSdk still returns null.
        if (existingValue == -1 || existingValue != if (enabled) 1 else 0) {
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), if (enabled) 1 else 0)

            properties.put(StringDecryptor.decrypt("", ""), enabled)

            getSdk()?.user_set(properties)
        }
    }

    /**
     * Track a single-property event
     */
    fun trackSimpleEvent(eventName: String) {
        // Checks trackEnabled, not initialized; getSdk still drops the event before init.
        if (!trackEnabled) return

        try {
            val properties = JSONObject()
            properties.put(StringDecryptor.decrypt("", ""), eventName)
            getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Track event with a string and a boolean value
     */
    fun trackBooleanEvent(flag: Boolean, eventName: String) {
        if (!initialized) {
            return
        }

        val properties = JSONObject()
        try {
            properties.put(StringDecryptor.decrypt("", ""), eventName)
            properties.put(StringDecryptor.decrypt("", ""), flag)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
    }

    /**
     * Track event with a boolean flag and two string values
     */
    fun trackBooleanValueEvent(flag: Boolean, eventName: String, value: String?) {
        if (!initialized) {
            return
        }

        val properties = JSONObject()
        try {
            properties.put(StringDecryptor.decrypt("", ""), eventName)
            properties.put(StringDecryptor.decrypt("", ""), flag)
            properties.put(StringDecryptor.decrypt("", ""), value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
    }

    /**
     * Track event whose number and value are only added when the flag is false
     */
    fun trackEvent(number: Int, eventName: String, value: String, flag: Boolean) {
        if (!initialized) {
            return
        }

        val properties = JSONObject()
        try {
            properties.put(StringDecryptor.decrypt("", ""), eventName)
            properties.put(StringDecryptor.decrypt("", ""), flag)

            // Same rule as trackEventWithFlags: number and value are added only when flag is
            // false.
            if (!flag) {
                properties.put(StringDecryptor.decrypt("", ""), number)
                properties.put(StringDecryptor.decrypt("", ""), value)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
    }

    /**
     * Track event with numeric value
     */
    fun trackIntEvent(eventName: String, str: String, number: Int) {
        // Gated like trackSimpleEvent; the whole build-and-send runs inside the try, so a
        // JSONException skips sending.
        if (!trackEnabled) {
            return
        }

        try {
            val properties = JSONObject()
            properties.put(StringDecryptor.decrypt("", ""), eventName)
            properties.put(StringDecryptor.decrypt("", ""), number)
            properties.put(StringDecryptor.decrypt("", ""), str)

            getSdk()?.track(StringDecryptor.decrypt("", ""), properties)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

}
