/*
 * Starts the AppLovin SDK on a background thread and reports paid-ad revenue to Firebase and
 * Facebook. initialize() hands a one-thread executor to initializeSdk, which sets the privacy and
 * terms flow and then starts AppLovin with onSdkInitialized as the completion callback. That
 * callback sets `initialized`, which isReady() reports, and then loads ad configs. trackRevenue
 * adds each impression's revenue to ten stored running totals, one per threshold. When a total
 * reaches its threshold, it sends an event and resets that total to zero.
 */
package app.ads

import ad.core.AdController
import ad.core.AdManager
import ad.core.AdsSdkHub
import ad.core.ConsentLifecycleObserver
import ad.core.EncryptedBuilderAppender
import ad.report.AdLoader
import ad.report.AdPlatform
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.ProcessLifecycleOwner
import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.SharedPrefs
import com.applovin.mediation.MaxAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkInitializationConfiguration
import com.example.ad_lib.sdk.enums.SdkInitState
import com.facebook.FacebookSdk
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import strings.StringDecryptor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

object AdSdkInitializer : AdPlatform() {
    /**
     * Only onSdkInitialized sets this to true, so it stays false if initialization throws or never
     * completes.
     */
    @JvmField
    var initialized = false

    /**
     * Completion callback passed to AppLovin; it marks the controller state as SUCCESS and clears
     * the ad unit id before any ad configs are loaded.
     */
    @JvmStatic
    fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        AdController.initState = SdkInitState.SUCCESS
        AdController.adUnitId = ""

        if (AnalyticsHelper.debugMode) {
            // A failure while building the debug JSON is only printed, so the rest of the callback
            // still runs.
            try {
                val obj = JSONObject()
                obj.put(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
                obj.put(StringDecryptor.decrypt("", ""), true)
                obj.put(StringDecryptor.decrypt("", ""), 0)
                obj.put(StringDecryptor.decrypt("", ""), "")
                AnalyticsHelper.getSdk()?.track(
                    StringDecryptor.decrypt("", ""),
                    obj
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // Set before ad configs load, so isReady() can return true while loadAdConfigs is still
        // running.
        initialized = true
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        AdManager.loadAdConfigs()
        ProcessLifecycleOwner.get().lifecycle.addObserver(ConsentLifecycleObserver)
    }

    /**
     * Инициализация AppLovin SDK
     */
    @JvmStatic
    fun initializeSdk(appLovinKey: String, activity: Activity, executor: ExecutorService){
        // This runs inside the executor's own task; shutdown lets the current task finish but
        // rejects any new ones, so the thread ends after this call.
        executor.shutdown()
        val initSettings = AppLovinSdkInitializationConfiguration.builder(appLovinKey, activity)
            .setMediationProvider(StringDecryptor.decrypt("", ""))
            .build()

        val applovinSdk = AppLovinSdk.getInstance(activity)
        applovinSdk.settings.setVerboseLogging(AdsSdkHub.verboseLog)
        // The SDK config is loaded twice, once for each URL.
        val url = AdsSdkHub.loadSdkConfig()?.urlOfPrivacy
        val urlf = AdsSdkHub.loadSdkConfig()?.urlOfTerms
        applovinSdk.settings.termsAndPrivacyPolicyFlowSettings.isEnabled = true
        // A missing or blank privacy URL is fatal: the exception leaves the executor task, not the
        // caller of initialize(), and the SDK initialize call below is never reached.
        if(!url.isNullOrBlank()){
            applovinSdk.settings.termsAndPrivacyPolicyFlowSettings.privacyPolicyUri = Uri.parse(url)
        }else{
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            throw IllegalArgumentException(StringDecryptor.decrypt("", ""))
        }

        // A missing terms URL is only logged, and initialization goes on without it.
        if(!urlf.isNullOrBlank()){
            applovinSdk.settings.termsAndPrivacyPolicyFlowSettings.termsOfServiceUri = Uri.parse(urlf)
        }else{
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        }

        applovinSdk.initialize(initSettings, ::onSdkInitialized)
    }

    @JvmStatic
    fun trackRevenue(maxAd: MaxAd) {
        val logMessage = StringDecryptor.decrypt("", "") + maxAd.networkName +
                StringDecryptor.decrypt("", "") + maxAd.adUnitId +
                StringDecryptor.decrypt("", "") + maxAd.placement +
                StringDecryptor.decrypt("", "") + maxAd.format?.label +
                StringDecryptor.decrypt("", "") + maxAd.revenue + ";"
        DebugLog.debug(DebugLog.TAG, logMessage)

        val firebaseAnalytics = Firebase.analytics

        val adLog = Bundle().apply {
            putString(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))

            putString(StringDecryptor.decrypt("", ""), maxAd.networkName)

            putString(StringDecryptor.decrypt("", ""), maxAd.format.displayName)

            putString(StringDecryptor.decrypt("", ""), maxAd.adUnitId)

            putDouble(StringDecryptor.decrypt("", ""), maxAd.revenue)

            putString(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
        }

        // The same bundle is logged twice, in two separate logEvent calls.
        firebaseAnalytics.logEvent(StringDecryptor.decrypt("", ""), adLog)

        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))

        firebaseAnalytics.logEvent(StringDecryptor.decrypt("", ""), adLog)
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))

        // Thresholds, keys and events are matched by index, and the loop walks thresholds.indices,
        // so all three arrays must keep the same length.
        val thresholds = floatArrayOf(0.01f, 0.02f, 0.03f, 0.04f, 0.05f, 0.06f, 0.07f, 0.08f, 0.09f, 0.1f)
        val keys = arrayOf(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
        val events = arrayOf(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""),
            StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))

        // Накопленный доход по каждому порогу; при достижении порога — событие и сброс
        for (i in thresholds.indices) {
            // If there are no preferences or no stored value, the total starts from 0.
            var current = SharedPrefs.getInstance().getPreferences()?.getFloat(keys[i], 0f) ?: 0f
            // Every impression adds its revenue to all ten totals. Example: stored 0.015 plus
            // revenue 0.007 gives 0.022, which fires the 0.02 event but is simply stored under the
            // 0.03 key.
            current += maxAd.revenue.toFloat()

            // The whole total is reported and then reset to 0, so any overshoot past the threshold
            // is not carried into the next total.
            if (current >= thresholds[i]) {
                val paidEvent = Bundle().apply {
                    putDouble(StringDecryptor.decrypt("", ""), current.toDouble())
                    putString(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
                }
                Firebase.analytics.logEvent(events[i], paidEvent)
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + events[i] + StringDecryptor.decrypt("", "") + current.toDouble() + StringDecryptor.decrypt("", ""))

                val name = StringDecryptor.decrypt("", "") + events[i]

                // If Facebook is not initialized, only an error is logged; the total is still
                // reset below.
                if (!FacebookSdk.isInitialized()) {
                    DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                } else {
                    // The Facebook event is sent only while the activity reference is set and a
                    // logger exists; otherwise it is skipped.
                    if (AdsSdkHub.activityRef.get() != null) {
                        val params = Bundle()
                        params.putString(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
                        val eventLog = AdsSdkHub.eventsLogger
                        eventLog?.logEvent(name, current.toDouble(), params)
                    }
                    // This debug line is written whenever Facebook is initialized, even if no
                    // event was sent.
                    DebugLog.debug(DebugLog.TAG, EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), name)
                        .append(StringDecryptor.decrypt("", "")).append(current.toDouble())
                        .append(StringDecryptor.decrypt("", "")).toString())
                }
                // The reset happens whether or not the Facebook event was sent.
                SharedPrefs.getInstance().put(keys[i], 0f)
            } else {
                SharedPrefs.getInstance().put(keys[i], current)
            }
        }
    }


    /**
     * Runs the setup off the caller's thread and passes the executor along, so initializeSdk can
     * shut it down.
     */
    override fun initialize(activity: Activity, key: String) {
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        val executor = Executors.newSingleThreadExecutor()
        executor.execute { initializeSdk(key, activity, executor) }
    }

    override fun isReady(): Boolean = initialized

    /**
     * Each getter returns a new loader instance on every call.
     */
    override fun getBannerLoader(): AdLoader = AppLovinBanner()

    override fun getInterstitialLoader(): AdLoader = InterstitialLoader()

    override fun getRewardedLoader(): AdLoader = RewardedAdController()

    override fun getNativeLoader(): AdLoader = NativeAdController()

    override fun getAppOpenLoader(): AdLoader = AppOpenAdLoader()
}
