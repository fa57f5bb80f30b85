package app.ads

import ad.core.AdController
import ad.core.AdManager
import ad.core.AdManager2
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
import strings.StringDecryptor as Strings
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONException
import org.json.JSONObject

object AdSdkInitializer : AdPlatform() {
    @JvmField
    var initialized = false

    @JvmStatic
    fun onSdkInitialized(config: AppLovinSdkConfiguration) {
        AdController.initState = SdkInitState.SUCCESS
        AdController.adUnitId = ""

        if (AnalyticsHelper.debugMode) {
            try {
                val obj = JSONObject()
                obj.put(Strings.decrypt("", ""), Strings.decrypt("", ""))
                obj.put(Strings.decrypt("", ""), true)
                obj.put(Strings.decrypt("", ""), 0)
                obj.put(Strings.decrypt("", ""), "")
                AnalyticsHelper.getSdk()?.track(
                    Strings.decrypt("", ""),
                    obj
                )
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        initialized = true
        DebugLog.debug(DebugLog.TAG, Strings.decrypt("", ""))
        AdManager.loadAdConfigs()
        ProcessLifecycleOwner.get().lifecycle.addObserver(ConsentLifecycleObserver)
    }

    /**
     * Инициализация AppLovin SDK
     */
    @JvmStatic
    fun initializeSdk(appLovinKey: String, activity: Activity, executor: ExecutorService){
        executor.shutdown()
        val initSettings = AppLovinSdkInitializationConfiguration.builder(appLovinKey, activity)
            .setMediationProvider(Strings.decrypt("", ""))
            .build()

        val applovinSdk = AppLovinSdk.getInstance(activity)
        applovinSdk.settings.setVerboseLogging(AdManager2.verboseLog)
        val url = AdManager2.loadSdkConfig()?.urlOfPrivacy
        val urlf = AdManager2.loadSdkConfig()?.urlOfTerms
        applovinSdk.settings.termsAndPrivacyPolicyFlowSettings.isEnabled = true
        if(!url.isNullOrBlank()){
            applovinSdk.settings.termsAndPrivacyPolicyFlowSettings.privacyPolicyUri = Uri.parse(url)
        }else{
            DebugLog.error(DebugLog.TAG, Strings.decrypt("", ""))
            throw IllegalArgumentException(Strings.decrypt("", ""))
        }

        if(!urlf.isNullOrBlank()){
            applovinSdk.settings.termsAndPrivacyPolicyFlowSettings.termsOfServiceUri = Uri.parse(urlf)
        }else{
            DebugLog.error(DebugLog.TAG, Strings.decrypt("", ""))
        }

        applovinSdk.initialize(initSettings, ::onSdkInitialized)
    }

    @JvmStatic
    fun trackRevenue(maxAd: MaxAd) {
        val logMessage = Strings.decrypt("", "") + maxAd.networkName +
                Strings.decrypt("", "") + maxAd.adUnitId +
                Strings.decrypt("", "") + maxAd.placement +
                Strings.decrypt("", "") + maxAd.format?.label +
                Strings.decrypt("", "") + maxAd.revenue + ";"
        DebugLog.debug(DebugLog.TAG, logMessage)

        val firebaseAnalytics = Firebase.analytics

        val adLog = Bundle().apply {
            putString(Strings.decrypt("", ""), Strings.decrypt("", ""))

            putString(Strings.decrypt("", ""), maxAd.networkName)

            putString(Strings.decrypt("", ""), maxAd.format.displayName)

            putString(Strings.decrypt("", ""), maxAd.adUnitId)

            putDouble(Strings.decrypt("", ""), maxAd.revenue)

            putString(Strings.decrypt("", ""), Strings.decrypt("", ""))
        }

        firebaseAnalytics.logEvent(Strings.decrypt("", ""), adLog)

        DebugLog.debug(DebugLog.TAG, Strings.decrypt("", ""))

        firebaseAnalytics.logEvent(Strings.decrypt("", ""), adLog)
        DebugLog.debug(DebugLog.TAG, Strings.decrypt("", ""))

        val thresholds = floatArrayOf(0.01f, 0.02f, 0.03f, 0.04f, 0.05f, 0.06f, 0.07f, 0.08f, 0.09f, 0.1f)
        val keys = arrayOf(Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""),
            Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""),
            Strings.decrypt("", ""), Strings.decrypt("", ""))
        val events = arrayOf(Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""),
            Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""),
            Strings.decrypt("", ""), Strings.decrypt("", ""), Strings.decrypt("", ""))

        // Накопленный доход по каждому порогу; при достижении порога — событие и сброс
        for (i in thresholds.indices) {
            var current = SharedPrefs.getInstance().getPreferences()?.getFloat(keys[i], 0f) ?: 0f
            current += maxAd.revenue.toFloat()

            if (current >= thresholds[i]) {
                val paidEvent = Bundle().apply {
                    putDouble(Strings.decrypt("", ""), current.toDouble())
                    putString(Strings.decrypt("", ""), Strings.decrypt("", ""))
                }
                Firebase.analytics.logEvent(events[i], paidEvent)
                DebugLog.debug(DebugLog.TAG, Strings.decrypt("", "") + events[i] + Strings.decrypt("", "") + current.toDouble() + Strings.decrypt("", ""))

                val name = Strings.decrypt("", "") + events[i]

                if (!FacebookSdk.isInitialized()) {
                    DebugLog.error(DebugLog.TAG, Strings.decrypt("", ""))
                } else {
                    if (AdManager2.activityRef.get() != null) {
                        val params = Bundle()
                        params.putString(Strings.decrypt("", ""), Strings.decrypt("", ""))
                        val eventLog = AdManager2.eventsLogger
                        eventLog?.logEvent(name, current.toDouble(), params)
                    }
                    DebugLog.debug(DebugLog.TAG, EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), name)
                        .append(Strings.decrypt("", "")).append(current.toDouble())
                        .append(Strings.decrypt("", "")).toString())
                }
                SharedPrefs.getInstance().put(keys[i], 0f)
            } else {
                SharedPrefs.getInstance().put(keys[i], current)
            }
        }
    }


    override fun initialize(activity: Activity, key: String) {
        DebugLog.debug(DebugLog.TAG, Strings.decrypt("", ""))
        val executor = Executors.newSingleThreadExecutor()
        executor.execute { initializeSdk(key, activity, executor) }
    }

    override fun isReady(): Boolean = initialized

    override fun getPrimaryState(): AdLoader = AppLovinBanner()

    override fun getSecondaryState(): AdLoader = InterstitialLoader()

    override fun getTertiaryState(): AdLoader = RewardedAdController()

    override fun getQuaternaryState(): AdLoader = NativeAdController()

    override fun getFallbackState(): AdLoader = AppOpenAdLoader()
}
