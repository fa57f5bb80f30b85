/*
 * Singleton that sets up ad mediation, Adjust attribution, analytics, Firebase, Facebook and Play
 * billing, and decides whether each ad request from the host may go ahead. init(application) must
 * run first: it stores the Application, loads and checks the bundled SDKConfig, and starts
 * analytics, Firebase, device-id handling and Facebook. initAds then needs a live activity in
 * activityRef to register placements and ad platforms and to set adsInitialized, which each public
 * show method checks. Those show methods drop repeat taps within 800 ms and post the real work
 * through ThreadUtils.post, where the ban and rule checks run before AdManager.requestAd. Adjust
 * results land in attribution, stop the timeout timer and are copied into analytics user
 * properties.
 */
package ad.core

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import billing.BillingEventListener
import billing.BillingManager
import billing.CryptoUtils
import billing.PurchaseTracker
import network.NetworkMonitor
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.applovin.sdk.AppLovinSdk
import com.example.ad_lib.R
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.BusinessBean
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.test.TestPanelActivity
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.SoftReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ad.loading.LoadingDialog
import app.ads.init.AdSdk
import org.json.JSONException
import org.json.JSONObject
import ads.purchase.NetworkUtils
import ad.report.AdPlatform
import ad.report.UnusedHolder
import app.review.ReviewHelper
import app.ads.AdSdkInitializer
import strings.StringDecryptor
import app.util.AnalyticsHelper
import app.util.AppInfoUtils
import app.util.DebugLog
import app.util.DeviceIdManager
import app.util.JsonUtils
import app.util.SharedPrefs
import app.util.ThreadUtils
import app.util.VibratorHelper
import app.util.AdIdLoader
import kotlin.jvm.internal.Ref

object AdsSdkHub {
    /**
     * lateinit, so reading it before init has run throws; init assigns it before its
     * appInitialized early return, so every init call replaces it.
     */
    lateinit var application: Application
    /**
     * Host listener. Each use is null-checked, so events raised while it is null are dropped,
     * except attribution, which is flagged through attributionPending.
     */
    @JvmField
    var callBack: WCommercialSDKCallBack? = null

    /**
     * Read only by initAdjust to choose the Adjust log level: VERBOSE when true, SUPPRESS
     * otherwise.
     */
    var verboseLog: Boolean = false

    /**
     * Cache filled by loadSdkConfig; once it is non-null, loadSdkConfig returns it without reading
     * the asset again.
     */
    var config: SDKConfig? = null

    /**
     * Set only at the end of the activity branch of initAds; while it is false, the show methods
     * fail with error code 10000016 and hideBanner does nothing.
     */
    var adsInitialized: Boolean = false
    /**
     * Set as the last step of init, so a failed or aborted init can be retried; vibrate refuses to
     * run until it is true.
     */
    var appInitialized: Boolean = false
    var cachedRef = SoftReference<Activity?>(null)
    /**
     * Soft reference, so get() can return null once the activity has been reclaimed; initAds,
     * showLoading and openTestPanel each skip their work in that case.
     */
    @JvmField
    var activityRef = SoftReference<Activity?>(null)

    var eventsLogger: AppEventsLogger? = null
    var adsStartRequested: Boolean = false
    /**
     * Most recent Adjust attribution; used as the fallback for campaign, creative, adgroup and
     * network when the stored preference values are blank.
     */
    @JvmField
    var attribution: AdjustAttribution? = null
    var adjustInitialized: Boolean = false
    /**
     * True when attribution arrived before a callBack was set, so the host has not yet been told
     * via onAdjustCallBack.
     */
    @JvmField
    var attributionPending: Boolean = false
    /**
     * At most one timer is kept; startAttributionTimer cancels the old one before replacing it.
     */
    var attributionTimer: AdjustTimeoutTimer? = null

    /**
     * Time in milliseconds of the last accepted request for each ad type, used by the 800 ms
     * debounce. The starting value 0 makes the first call pass, because the current time minus 0
     * is far above 800.
     */
    var lastRewardShowTime: Long = 0
    var lastInterstitialShowTime: Long = 0
    var lastBannerShowTime: Long = 0
    var lastNativeShowTime: Long = 0
    var lastPurchaseClickTime: Long = 0

    /**
     * Launch intent saved by handleLaunchIntent; while it is non-null, initAds goes through the
     * notification-permission branch.
     */
    var pendingIntent: Intent? = null
    /**
     * Rebuilt by each full loadSdkConfig run: seven fixed names, then the trimmed, non-duplicate
     * entries of config.fool.
     */
    var foolNames: ArrayList<String>? = null
    /**
     * Created lazily by showLoading and cleared by hideLoading, so the next showLoading builds a
     * new dialog for whatever activity is current.
     */
    var loadingDialog: LoadingDialog? = null

    /**
     * init runs this on ThreadUtils.executor, so the config request stays off the calling thread.
     */
    fun warmUp() {
        NetworkUtils.requestConfigIfDue()
    }

    fun logFacebookInit() {
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
    }

    /**
     * Adjust's attribution-changed listener. It only stores the value and stops the timeout timer;
     * unlike onAttributionReceived, it reports nothing to analytics and does not notify the host.
     * A null attribution is ignored.
     */
    fun onAttributionChanged(attr: AdjustAttribution?) {
        attr?.let {
            val message = StringDecryptor.decrypt("", "") + it
            DebugLog.debug(DebugLog.TAG, message)
            attribution = it
            cancelAttributionTimer()
        }
    }

    /**
     * Result of Adjust.getAttribution from initAdjust. It stores the value and stops the timer,
     * then asks for the adid, whose callback runs reportInstallAttribution.
     */
    fun onAttributionReceived(attr: AdjustAttribution?) {
        attr?.let {
            val message = StringDecryptor.decrypt("", "") + it
            DebugLog.debug(DebugLog.TAG, message)
            attribution = it
            cancelAttributionTimer()
            fetchAdjustAdid()
            // The field is read once into a local, so the null check and the call both use the
            // same listener.
            val currentCallback = callBack
            if (currentCallback != null) {
                attributionPending = false
                currentCallback.onAdjustCallBack(true)
            } else {
                attributionPending = true
            }
        }
    }

    /**
     * Each of campaign, creative and adgroup comes from its stored preference when that value is
     * not blank, then from attribution, then from an empty string. Example: stored campaign blank
     * and attribution.campaign "spring" gives "spring"; with attribution null it gives "".
     */
    fun reportInstallAttribution(adid: String) {
        val network = getAttributionNetwork()
        var campaign = ""
        // The current value ("") is passed as the default, so a missing key or null preferences
        // leaves campaign empty and sends it to the attribution fallback.
        SharedPrefs.getInstance().getPreferences()?.getString(StringDecryptor.decrypt("", ""), campaign)?.let { campaign = it }
        if (campaign.isBlank()) {
            campaign = attribution?.campaign ?: ""
        }

        var creative = ""
        SharedPrefs.getInstance().getPreferences()?.getString(StringDecryptor.decrypt("", ""), creative)?.let { creative = it }
        if (creative.isBlank()) {
            creative = attribution?.creative ?: ""
        }

        var adgroup = ""
        SharedPrefs.getInstance().getPreferences()?.getString(StringDecryptor.decrypt("", ""), adgroup)?.let { adgroup = it }
        if (adgroup.isBlank()) {
            adgroup = attribution?.adgroup ?: ""
        }

        ParamGuard.require(creative, StringHelper.transform("", "", campaign, "", ""), "", "", adgroup)

        // Properties are written only once analytics is initialized; otherwise nothing is
        // recorded, and nothing here retries later.
        if (AnalyticsHelper.initialized) {
            val propsObj = JSONObject()
            try {
                propsObj.put(StringDecryptor.decrypt("", ""), network)
                propsObj.put(StringDecryptor.decrypt("", ""), adgroup)
                propsObj.put(StringDecryptor.decrypt("", ""), campaign)
                propsObj.put(StringDecryptor.decrypt("", ""), creative)
                // The adid key is added only for a non-empty adid, so a missing adid leaves that
                // property out.
                if (!TextUtils.isEmpty(adid)) {
                    propsObj.put(StringDecryptor.decrypt("", ""), adid)
                }
                propsObj.put(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", ""))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            AnalyticsHelper.getSdk()?.user_setOnce(propsObj)
        }
    }

    /**
     * Restarts the timeout: an existing timer is cancelled first, so two timers never run at the
     * same time from this method.
     */
    fun startAttributionTimer() {
        if (attributionTimer != null) {
            cancelAttributionTimer()
        }
        attributionTimer = AdjustTimeoutTimer()
        attributionTimer?.start()
    }

    /**
     * Runs on the posted thread after showRewardVideo has scheduled the loading dialog. When
     * rewards are banned, the host gets onRewardVideoFinish rather than a show failure, and the
     * loading dialog is hidden here because no ad request follows.
     */
    fun showRewardAd() {
        if (isAdBanned(AdBanType.REWARD)) {
            val errorCode = AdErrorCode.fromCode(10000012)
            val message = StringDecryptor.decrypt("", "") + errorCode.message
            DebugLog.error(DebugLog.TAG, message)
            callBack?.onRewardVideoFinish()
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
            scheduleHideLoading()
        } else {
            // The arguments 3 and true are passed through to AdManager as given; RewardShowHandler
            // handles the outcome of the request.
            AdManager.requestAd(
                StringDecryptor.decrypt("", ""),
                3,
                RewardShowHandler(),
                true
            )
        }
    }

    /**
     * Checks the gates in this order: ban, rule list size, master switch, total show limit, start
     * offset, interval. Each rejection logs, calls onInterstitialShowFail with its own error code
     * and tracks an analytics event; only a request that passes every gate reaches AdManager.
     */
    fun showInterstitialAd() {
        if (isAdBanned(AdBanType.INSERT)) {
            val errorCode = AdErrorCode.fromCode(10000012)
            val message = StringDecryptor.decrypt("", "") + errorCode.message
            DebugLog.error(DebugLog.TAG, message)
            callBack?.onInterstitialShowFail(errorCode.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
            return
        }

        val prefs = SharedPrefs.getInstance()
        val countKey = StringDecryptor.decrypt("", "")
        var i = 0
        val preferences = prefs.getPreferences()
        if (preferences != null) {
            i = preferences.getInt(countKey, i)
        }
        // The attempt counter goes up and is saved before any rule is checked, so rejected
        // attempts count too; only the ban check above runs before it.
        i += 1

        SharedPrefs.getInstance()
            .put(StringDecryptor.decrypt("", ""), i)

        // Expected layout: [switch, blockStart, showInterval, showLimit]. Extra entries are
        // ignored, and fewer than four fails with 10000010.
        val statusFlags = NetworkUtils.interstitialRules
        val statusLabels = StringDecryptor.decrypt("", "") + Gson().toJson(statusFlags)
        val tag = DebugLog.TAG
        DebugLog.debug(tag, statusLabels)

        if (statusFlags.size < 4) {
            DebugLog.debug(tag, StringDecryptor.decrypt("", ""))
            val errorCode = AdErrorCode.fromCode(10000010)
            callBack?.onInterstitialShowFail(errorCode.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
        } else {
            val switchEnabled = statusFlags[0]
            val blockStart = statusFlags[1]
            val showInterval = statusFlags[2]
            val showLimit = statusFlags[3]

            // A switch value of 0 turns interstitials off with code 10000004; any other value
            // counts as on.
            if (switchEnabled == 0) {
                DebugLog.debug(tag, StringDecryptor.decrypt("", ""))
                val errorCode = AdErrorCode.fromCode(10000004)
                callBack?.onInterstitialShowFail(errorCode.message)
                AnalyticsHelper.trackIntEvent(
                    StringDecryptor.decrypt("", ""),
                    errorCode.message,
                    errorCode.code
                )
            } else {
                // A showLimit of 0 means no cap. Otherwise the count stored under
                // interstitialShowCountKey is compared with it. That key differs from the attempt
                // counter above, and this method only reads it. Example: limit 5 with 5 shows
                // stored fails with 10000009.
                if (showLimit != 0) {
                    val limitPrefs = SharedPrefs.getInstance()
                    val limitKey = SharedPrefs.interstitialShowCountKey
                    var showCount = 0
                    val preferences1 = limitPrefs.getPreferences()
                    if (preferences1 != null) {
                        showCount = preferences1.getInt(limitKey, showCount)
                    }

                    if (showCount >= showLimit) {
                        DebugLog.error(
                            tag,
                            EncryptedAppender.appendEncrypted("", "", StringBuilder(), showCount)
                                .append(StringDecryptor.decrypt("", ""))
                                .append(showLimit).toString()
                        )
                        val errorCode = AdErrorCode.fromCode(10000009)
                        callBack?.onInterstitialShowFail(errorCode.message)
                        AnalyticsHelper.trackIntEvent(
                            StringDecryptor.decrypt("", ""),
                            errorCode.message,
                            errorCode.code
                        )
                        return
                    }
                }

                // Attempts before blockStart are refused. Example: with blockStart 3, attempts 1
                // and 2 fail with 10000011, and attempt 3 goes on to the interval check. A
                // blockStart of 0 skips this gate.
                if (blockStart != 0 && i < blockStart) {
                    DebugLog.debug(
                        tag,
                        EncryptedAppender.appendEncrypted("", "", StringBuilder(), i)
                            .append(StringDecryptor.decrypt("", ""))
                            .append(blockStart).toString()
                    )
                    val errorCode = AdErrorCode.fromCode(10000011)
                    callBack?.onInterstitialShowFail(errorCode.message)
                    AnalyticsHelper.trackIntEvent(
                        StringDecryptor.decrypt("", ""),
                        errorCode.message,
                        errorCode.code
                    )
                } else {
                    // The interval counts from blockStart. Example: blockStart 3 and showInterval
                    // 2 gives remainders 0, 1, 0 for attempts 3, 4, 5, so attempts 3 and 5 request
                    // an ad and attempt 4 fails with 10000014. An interval of 0 skips the modulo,
                    // which avoids dividing by zero and lets every attempt through.
                    var remainder = 0
                    if (showInterval != 0) {
                        remainder = (i - blockStart) % showInterval
                    }

                    if (showInterval == 0 || remainder == 0) {
                        AdManager.requestAd(
                            StringDecryptor.decrypt("", ""),
                            3,
                            InterstitialShowHandler(),
                            true
                        )
                    } else {
                        DebugLog.error(
                            tag,
                            EncryptedAppender.appendEncrypted("", "", StringBuilder(), remainder)
                                .append(StringDecryptor.decrypt("", ""))
                                .append(showInterval).toString()
                        )
                        val errorCode = AdErrorCode.fromCode(10000014)
                        callBack?.onInterstitialShowFail(errorCode.message)
                        AnalyticsHelper.trackIntEvent(
                            StringDecryptor.decrypt("", ""),
                            errorCode.message,
                            errorCode.code
                        )
                    }
                }
            }
        }
    }

    fun displayBanner(location: Int, checkShortScreen: Boolean) {
        AdController.showBanner(location, checkShortScreen)
    }

    fun hideBannerNow() {
        AdController.releaseBanner()
    }

    /**
     * The layout values and nativeShowing are stored on AdController before the request is made.
     */
    fun applyNativeConfig(location: Int, leftRightPadding: Int, topBottomPadding: Int) {
        AdController.nativeLocation = location
        AdController.nativeLeftRightPadding = leftRightPadding
        AdController.nativeTopBottomPadding = topBottomPadding
        AdController.nativeShowing = true
        AdManager.requestAd(
            StringDecryptor.decrypt("", ""),
            3,
            NativeShowHandler(),
            true
        )
    }

    fun showMediationDebugger() {
        AppLovinSdk.getInstance(application).showMediationDebugger()
    }

    /**
     * Runs 1800 ms after handleLaunchIntent. A destroyed activity is skipped; otherwise the only
     * work is an FCM token fetch.
     */
    fun onActivityReady(activity: Activity) {
        if (activity.isDestroyed) return
        fetchFcmToken()
    }

    /**
     * fetchFcmToken passes false, so on that path the host callback is never invoked; the result
     * is only logged. With true, failure sends the exception message and success sends the token.
     */
    fun onFcmTokenResult(isFromPush: Boolean, task: Task<String>) {
        if (!task.isSuccessful) {
            val message = StringDecryptor.decrypt("", "") + task.exception
            DebugLog.debug(DebugLog.TAG, message)
            if (isFromPush) {
                callBack?.onFCMTokenCallBack(false, null, task.exception?.message)
            }
            return
        }
        // Reached only for a successful task, where result holds the token string.
        val token = task.result as String
        val message = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), token)
        DebugLog.debug(DebugLog.TAG, message)
        if (isFromPush) {
            callBack?.onFCMTokenCallBack(true, token, null)
        }
    }

    /**
     * Does nothing when no activity is held. An existing dialog is reused and shown only if it is
     * hidden. Any exception from creating or showing it is printed and ignored.
     */
    fun showLoading() {
        try {
            activityRef.get()?.let { act ->
                if (loadingDialog == null) {
                    loadingDialog = LoadingDialog(act, R.style.loading_dialog)
                }
                loadingDialog?.let { dlg ->
                    if (!dlg.isShowing) {
                        dlg.show()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Safe when no dialog exists; clearing the field makes the next showLoading create a new
     * dialog.
     */
    fun hideLoading() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    fun requestReview(activity: Activity) {
        ReviewHelper.requestReview(activity)
    }

    /**
     * Without a live activity, the panel is not opened and nothing is reported.
     */
    fun openTestPanel() {
        activityRef.get()?.let { act ->
            act.startActivity(Intent(act, TestPanelActivity::class.java))
        }
    }

    /**
     * Does the same as hideBannerNow; setAdBanned calls it to take a banner down when banners are
     * banned.
     */
    fun refreshBannerNow() {
        AdController.releaseBanner()
    }

    fun hideNativeNow() {
        AdController.hideNative()
    }

    /**
     * Facebook starts only when the meta-data value is non-empty and differs from one fixed
     * decrypted value. Any exception is printed, so init continues without Facebook.
     */
    fun initFacebook() {
        try {
            val fbAppName = AppInfoUtils.getMetaDataString(
                application,
                StringDecryptor.decrypt("", "")
            )
            if (!TextUtils.isEmpty(fbAppName)
                && StringDecryptor.decrypt("", "") != fbAppName
            ) {
                FacebookSdk.sdkInitialize(application) {
                    logFacebookInit()
                }
                AppEventsLogger.activateApp(application)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns at once after a successful ad setup. If no activity is held, the ad part is skipped
     * and adsInitialized stays false, so a later call retries it; the billing part below runs
     * either way, guarded by PurchaseTracker.initialized.
     */
    fun initAds() {
        if (adsInitialized) return

        // loadSdkConfig can throw IllegalArgumentException on a bad config, and that exception
        // passes out of initAds.
        if (config == null) {
            loadSdkConfig()
        }
        if (config == null) {
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
            return
        }

        val act = activityRef.get()
        if (act != null) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            val cfg = config!!
            val unusedHolder = UnusedHolder()
            // Each non-null placement list adds one AdConfigBean per id to AdController. map is
            // used only for its side effect, and a null list adds nothing.
            cfg.splashAdPos?.map { id ->
                AdController.addConfig(
                    AdConfigBean(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        id
                    )
                )
            }
            cfg.rewardAdPos?.map { id ->
                AdController.addConfig(
                    AdConfigBean(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        id
                    )
                )
            }
            cfg.interAdPos?.map { id ->
                AdController.addConfig(
                    AdConfigBean(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        id
                    )
                )
            }
            cfg.bannerAdPos?.map { id ->
                AdController.addConfig(
                    AdConfigBean(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        id
                    )
                )
            }
            cfg.nativeAdPos?.map { id ->
                AdController.addConfig(
                    AdConfigBean(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", ""),
                        id
                    )
                )
            }

            // Initialize each ad SDK by type name
            listOf(
                BusinessBean(StringDecryptor.decrypt("", ""), cfg.maxAppKey),
                BusinessBean(StringDecryptor.decrypt("", ""), "")
            ).forEach { biz ->
                val sdkInstance: AdPlatform? = when (biz.name) {
                    StringHelper.transform("", "", biz.name, "", "") -> AdSdk
                    StringDecryptor.decrypt("", "") -> AdSdkInitializer
                    else -> null
                }
                // A name that matches neither branch yields null, so nothing is registered or
                // initialized for it. A match is stored in adsByKey before initialize is called.
                sdkInstance?.let { AdController.adsByKey[biz.name] = it }
                sdkInstance?.initialize(act, biz.appKey)
            }

            adsInitialized = true

            // On API 33 and above, a granted permission sets the analytics user flag at once;
            // otherwise the permission is requested with request code 999. Below API 33 the flag
            // is set directly.
            if (pendingIntent != null) {
                if (Build.VERSION.SDK_INT >= 33) {
                    if (ContextCompat.checkSelfPermission(
                            act,
                            StringDecryptor.decrypt("", "")
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        AnalyticsHelper.setUserFlag(true)
                    } else {
                        ActivityCompat.requestPermissions(
                            act,
                            arrayOf(StringDecryptor.decrypt("", "")),
                            999
                        )
                    }
                } else {
                    AnalyticsHelper.setUserFlag(true)
                }
            }
        }

        // === Purchase Tracking setup ===
        val gpConfig = config?.gpConfig

        // Without gpConfig, billing is skipped with a log line only.
        if (gpConfig == null) {
            DebugLog.debug(
                StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "")
            )
        } else if (!PurchaseTracker.initialized) {
            // loadSdkConfig returns the cached config here. An empty app_id throws
            // IllegalArgumentException, which ends initAds after the ad setup has already run.
            val appId = loadSdkConfig()?.requestConfig?.app_id
            if (TextUtils.isEmpty(appId)) {
                val err = StringDecryptor.decrypt("", "")
                DebugLog.error(DebugLog.TAG, err)
                throw IllegalArgumentException(StringDecryptor.decrypt("", ""))
            }

            // Each product's trimmed dollar price is stored in productParams under its productId,
            // and the trimmed id is added to the list for its product type.
            val consumables = ArrayList<String>()
            gpConfig.consumableIds?.let { list ->
                for (prod in list) {
                    PurchaseTracker.productParams[prod.productId] = prod.dollar_price.trim()
                    consumables.add(prod.productId.trim())
                }
            }

            val nonConsumables = ArrayList<String>()
            gpConfig.nonConsumableIds?.let { list ->
                for (prod in list) {
                    PurchaseTracker.productParams[prod.productId] = prod.dollar_price.trim()
                    nonConsumables.add(prod.productId.trim())
                }
            }

            // A flag is set in productCache when there are no consumable or non-consumable
            // products, and another when there are no subscriptions.
            if (consumables.isEmpty() && nonConsumables.isEmpty()) {
                PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] = true
            }

            val subscriptions = ArrayList<String>()
            gpConfig.subscribeIds?.let { list ->
                for (prod in list) {
                    PurchaseTracker.productParams[prod.productId] = prod.dollar_price.trim()
                    subscriptions.add(prod.productId.trim())
                }
            }

            if (subscriptions.isEmpty()) {
                PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] = true
            }

            // With no products of any kind, tracking is turned off and no BillingManager is made.
            // Otherwise the manager gets the three lists, connects, and its listener gets
            // BillingEventListener as callback.
            if (nonConsumables.isEmpty() && subscriptions.isEmpty() && consumables.isEmpty()) {
                DebugLog.error(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "")
                )
                PurchaseTracker.trackingEnabled = false
            } else {
                PurchaseTracker.trackingEnabled = true
                val billingManager = BillingManager(application).apply {
                    this.consumableIds = consumables
                    this.nonConsumableIds = nonConsumables
                    this.subscriptionIds = subscriptions
                    this.loggingEnabled = true
                }
                PurchaseTracker.listener = billingManager.connect().apply {
                    callback = BillingEventListener
                }
                // Set only after a successful connect, so later initAds calls skip the billing
                // setup.
                PurchaseTracker.initialized = true
            }
        }
    }

    fun fetchAdjustAdid() {
        // The adid callback leads straight to reportInstallAttribution.
        Adjust.getAdid { adid -> reportInstallAttribution(adid) }
    }

    /**
     * The timer is started on the ThreadUtils.post target rather than on the calling thread.
     */
    fun scheduleAttributionTimer() {
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        ThreadUtils.post { startAttributionTimer() }
    }

    /**
     * Cancels the timer but keeps the reference; startAttributionTimer replaces it on the next
     * start.
     */
    fun cancelAttributionTimer() {
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        attributionTimer?.cancel()
    }

    /**
     * An intent without a non-blank extra is ignored. Otherwise the action is tracked as an
     * analytics event when an analytics SDK instance is available, and it is passed to the host
     * either way.
     */
    fun onPushIntent(intent: Intent) {
        val action = intent.getStringExtra(StringDecryptor.decrypt("", ""))
        if (action != null && action.isNotBlank()) {
            val message = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), action)
            DebugLog.debug(DebugLog.TAG, message)
            try {
                val propsObj = JSONObject()
                propsObj.put(StringDecryptor.decrypt("", ""), action)
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), propsObj)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            callBack?.onPushMessageClick(action)
        }
    }

    /**
     * loadSdkConfig can throw when the config is invalid or no name passes FoolTools.isFool; init
     * then stops before appInitialized is set.
     */
    fun init(application: Application) {
        this.application = application
        if (appInitialized) return

        loadSdkConfig()
        if (config == null) {
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
            return
        }

        val versionMessage = StringBuilder()
            .append(StringDecryptor.decrypt("", ""))
            .append(application.getString(R.string.wonder_os_google_max_version))
            .toString()
        val tag = DebugLog.TAG
        DebugLog.debug(tag, versionMessage)
        NetworkMonitor.register()
        if (config != null) {
            AnalyticsHelper.initFromConfig(application, config!!.thConfig)
            AnalyticsHelper.setAutoTrackEvents()
        }
        FirebaseApp.initializeApp(application)

        // With a cached device id, its hash goes to Adjust as a partner parameter; when analytics
        // is ready, the raw id is also used to log in and is added as an Adjust callback
        // parameter.
        val deviceId = DeviceIdManager.getCachedId()
        if (deviceId != null && !deviceId.isBlank()) {
            DebugLog.debug(
                tag,
                EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), deviceId)
                    .append(StringDecryptor.decrypt("", "")).toString()
            )
            Adjust.addGlobalPartnerParameter(StringDecryptor.decrypt("", ""), CryptoUtils.digestHex(deviceId))
            if (AnalyticsHelper.initialized) {
                val loginId = DeviceIdManager.getCachedId()
                if (!TextUtils.isEmpty(loginId)) {
                    TDAnalytics.login(loginId)
                    Adjust.addGlobalCallbackParameter(StringDecryptor.decrypt("", ""), loginId)
                }
            }
        } else {
            // Without a cached id, AdIdLoader runs on the IO dispatcher, so init returns without
            // waiting for it.
            val context = this.application
            // No stored device id yet: load it in the background
            CoroutineScope(Dispatchers.IO).launch(Dispatchers.IO) {
                AdIdLoader(context, Ref.ObjectRef())()
            }
        }

        initFacebook()
        ThreadUtils.executor.execute { warmUp() }
        appInitialized = true
    }

    /**
     * Does nothing when config is null, so it must follow a successful init. The global callback
     * parameters are added before Adjust.initSdk. Afterwards, a one-off attribution request and a
     * timeout timer are both started.
     */
    fun initAdjust() {
        config?.let { cfg ->
            val adjustConfig = AdjustConfig(
                application,
                cfg.ajConfig.token.trim(),
                StringDecryptor.decrypt("", "")
            )
            adjustConfig.setLogLevel(if (verboseLog) LogLevel.VERBOSE else LogLevel.SUPPRESS)
            adjustConfig.setOnAttributionChangedListener { attr -> onAttributionChanged(attr) }
            Adjust.addGlobalCallbackParameter(
                StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "")
            )
            Adjust.addGlobalCallbackParameter(
                StringDecryptor.decrypt("", ""),
                application.getString(R.string.wonder_os_google_max_version)
            )
            Adjust.initSdk(adjustConfig)
            adjustInitialized = true
            Adjust.getAttribution { attr -> onAttributionReceived(attr) }
            scheduleAttributionTimer()
        }
    }

    /**
     * The stored network value comes first. A blank value falls back to attribution.network, and
     * then to a fixed decrypted default when attribution or its network is null.
     */
    fun getAttributionNetwork(): String {
        val prefs = SharedPrefs.getInstance()
        val networkKey = StringDecryptor.decrypt("", "")
        var network = prefs.getPreferences()?.getString(networkKey, "") ?: ""
        if (network.isBlank()) {
            network = attribution?.network ?: StringDecryptor.decrypt("", "")
        }
        return network
    }

    /**
     * Debounce example: with a call accepted at t=1000, a call at t=1500 gives 500 < 800 and is
     * dropped without a host callback or a timestamp update; a call at t=1900 gives 900 and is
     * accepted.
     */
    fun showRewardVideo() {
        val now = System.currentTimeMillis()
        if (now - lastRewardShowTime < 800) {
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
            return
        }
        lastRewardShowTime = now
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        AnalyticsHelper.trackSimpleEvent(StringDecryptor.decrypt("", ""))
        // The loading dialog is scheduled before the ad work; showRewardAd hides it on the ban
        // path.
        if (adsInitialized) {
            scheduleShowLoading()
            ThreadUtils.post { showRewardAd() }
        } else {
            val errorCode = AdErrorCode.fromCode(10000016)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
            callBack?.onRewardVideoShowFail(errorCode.message)
        }
    }

    /**
     * Uses the same 800 ms debounce on its own timestamp. The rule checks run later in
     * showInterstitialAd, and no loading dialog is shown.
     */
    fun showInterstitial() {
        val now = System.currentTimeMillis()
        if (now - lastInterstitialShowTime < 800) {
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
            return
        }
        lastInterstitialShowTime = now
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        AnalyticsHelper.trackSimpleEvent(StringDecryptor.decrypt("", ""))
        if (adsInitialized) {
            ThreadUtils.post { showInterstitialAd() }
        } else {
            val errorCode = AdErrorCode.fromCode(10000016)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
            callBack?.onInterstitialShowFail(errorCode.message)
        }
    }

    /**
     * Uses the same 800 ms debounce and not-initialized failure as the other show methods,
     * reporting through onBannerShowFail.
     */
    fun showBannerAd(location: Int, checkShortScreen: Boolean) {
        val now = System.currentTimeMillis()
        if (now - lastBannerShowTime < 800) {
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
            return
        }
        lastBannerShowTime = now
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        AnalyticsHelper.trackSimpleEvent(StringDecryptor.decrypt("", ""))
        if (adsInitialized) {
            ThreadUtils.post { displayBanner(location, checkShortScreen) }
        } else {
            val errorCode = AdErrorCode.fromCode(10000016)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
            callBack?.onBannerShowFail(errorCode.message)
        }
    }

    /**
     * Has no debounce. Before ads are initialized it does nothing and reports nothing.
     */
    fun hideBanner() {
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        if (adsInitialized) {
            ThreadUtils.post { hideBannerNow() }
        }
    }

    /**
     * The padding and location values reach AdController only once the debounce passes and ads are
     * initialized.
     */
    fun showNativeAd(location: Int, leftRightPadding: Int, topBottomPadding: Int) {
        val now = System.currentTimeMillis()
        if (now - lastNativeShowTime < 800) {
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
            return
        }
        lastNativeShowTime = now
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        AnalyticsHelper.trackSimpleEvent(StringDecryptor.decrypt("", ""))
        if (adsInitialized) {
            ThreadUtils.post { applyNativeConfig(location, leftRightPadding, topBottomPadding) }
        } else {
            val errorCode = AdErrorCode.fromCode(10000016)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""),
                errorCode.message,
                errorCode.code
            )
            callBack?.onNativeShowFail(errorCode.message)
        }
    }

    fun scheduleMediationDebugger() {
        ThreadUtils.post { showMediationDebugger() }
    }

    /**
     * Needs appInitialized because VibratorHelper uses the stored application.
     */
    fun vibrate(duration: Long, amplitude: Int) {
        val message = StringDecryptor.decrypt("", "") + duration + StringDecryptor.decrypt("", "") + amplitude
        val tag = DebugLog.TAG
        DebugLog.debug(tag, message)
        if (!appInitialized) {
            DebugLog.debug(tag, StringDecryptor.decrypt("", ""))
            return
        }
        VibratorHelper.vibrate(application, duration, amplitude)
    }

    /**
     * The intent is stored at once for initAds. The FCM fetch waits 1800 ms on the main handler
     * and uses the activity passed here.
     */
    fun handleLaunchIntent(activity: Activity, intent: Intent) {
        pendingIntent = intent
        ThreadUtils.mainHandler.postDelayed({ onActivityReady(activity) }, 1800)
    }

    fun fetchFcmToken() {
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener { task -> onFcmTokenResult(false, task) }
    }

    fun scheduleShowLoading() {
        ThreadUtils.post { showLoading() }
    }

    fun scheduleHideLoading() {
        ThreadUtils.post { hideLoading() }
    }

    fun requestReviewAsync(activity: Activity) {
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        ThreadUtils.post { requestReview(activity) }
    }

    /**
     * Reads the asset line by line and joins the lines without separators. An IOException is
     * printed and leaves empty or partial text, which then fails to parse or fails the version
     * check. A result that is null or whose config_version is not 2000 throws
     * IllegalArgumentException.
     */
    fun loadSdkConfig(): SDKConfig? {
        if (config != null) return config

        val context = application
        val assetManager = context.resources.assets
        val sb = StringBuilder()
        try {
            val stream = assetManager.open(StringDecryptor.decrypt("", ""))
            val reader = InputStreamReader(stream)
            val buffer = BufferedReader(reader)
            var line = buffer.readLine()
            while (line != null) {
                sb.append(line)
                line = buffer.readLine()
            }
            buffer.close()
            reader.close()
            stream.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val json = sb.toString()
        val clazz = SDKConfig::class.java
        var parsed: SDKConfig? = null
        try {
            // One shared Gson is created lazily under a lock on the JsonUtils class and reused
            // after that.
            val gson = synchronized(JsonUtils::class.java) {
                if (JsonUtils.gson == null) {
                    JsonUtils.gson = GsonBuilder().create()
                }
                JsonUtils.gson
            }
            // A JsonSyntaxException leaves parsed null, which the check below turns into an
            // IllegalArgumentException.
            parsed = gson!!.fromJson(json, clazz)
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
        }

        config = parsed
        if (config == null || config!!.config_version != 2000) {
            val errMsg = StringDecryptor.decrypt("", "")
            throw IllegalArgumentException(errMsg)
        }

        // A new list replaces the previous one on each full load.
        foolNames = ArrayList()
        foolNames?.add(StringDecryptor.decrypt("", ""))
        foolNames?.add(StringDecryptor.decrypt("", ""))
        foolNames?.add(StringDecryptor.decrypt("", ""))
        foolNames?.add(StringDecryptor.decrypt("", ""))
        foolNames?.add(StringDecryptor.decrypt("", ""))
        foolNames?.add(StringDecryptor.decrypt("", ""))
        foolNames?.add(StringDecryptor.decrypt("", ""))

        val fools = config?.fool
        if (fools != null && fools.isNotEmpty()) {
            for (fool in fools) {
                // Blank entries are skipped, and entries are trimmed before the duplicate check
                // and before being added.
                if (!TextUtils.isEmpty(fool) && foolNames != null && !foolNames!!.contains(fool.trim())) {
                    foolNames?.add(fool.trim())
                }
            }
        }

        // At least one of the names has to pass FoolTools.isFool, otherwise setup fails
        foolNames?.let { names ->
            val iterator = names.iterator()
            // The loop ends only by break at the first name that passes, or by throwing once the
            // iterator runs out, so an empty list throws at once.
            while (true) {
                if (!iterator.hasNext()) {
                    throw IllegalArgumentException(StringDecryptor.decrypt("", ""))
                }
                val name = iterator.next()
                if (FoolTools.isFool(application, name.trim())) {
                    break
                }
            }
            val message = StringDecryptor.decrypt("", "")
            DebugLog.debug(DebugLog.TAG, message)
        }

        return config
    }

    /**
     * Returns true only when a running process has this pid and a process name equal to the
     * package name. A null process list gives false.
     */
    fun isMainProcess(wrapper: ContextWrapper): Boolean {
        val pid = Process.myPid()
        val am = wrapper.getSystemService(StringDecryptor.decrypt("", ""))
        val runningAppProcesses = (am as ActivityManager).runningAppProcesses ?: return false
        for (procInfo in runningAppProcesses) {
            if (procInfo.pid == pid && wrapper.packageName.equals(procInfo.processName)) {
                return true
            }
        }
        return false
    }

    fun scheduleTestPanel() {
        val message = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, message)
        ThreadUtils.post { openTestPanel() }
    }

    /**
     * ALL writes each of the five per-type keys and then, below, its own key as well. Banning
     * banners or natives also removes the one on screen through a posted call, while unbanning
     * shows nothing again.
     */
    fun setAdBanned(banType: AdBanType, isBanned: Boolean) {
        val message = StringDecryptor.decrypt("", "") + banType.adTypeName + StringDecryptor.decrypt("", "") + isBanned
        DebugLog.debug(DebugLog.TAG, message)

        if (banType == AdBanType.ALL) {
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + AdBanType.REWARD.adType, isBanned)
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + AdBanType.INSERT.adType, isBanned)
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + AdBanType.NATIVE.adType, isBanned)
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + AdBanType.SPLASH.adType, isBanned)
            SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + AdBanType.BANNER.adType, isBanned)
        }
        if ((banType == AdBanType.ALL || banType == AdBanType.BANNER) && isBanned) {
            ThreadUtils.post { refreshBannerNow() }
        }
        if ((banType == AdBanType.ALL || banType == AdBanType.NATIVE) && isBanned) {
            ThreadUtils.post { hideNativeNow() }
        }
        // Written last for every type, so a single type sets only its own key and never changes
        // the others.
        SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + banType.adType, isBanned)
    }

    /**
     * Reads only the key for the given type, so after setAdBanned(ALL, true) a REWARD check is
     * true through the per-type key. A missing key or null preferences gives false.
     */
    fun isAdBanned(banType: AdBanType): Boolean {
        var banned = false
        banned = SharedPrefs.getInstance().getPreferences()?.getBoolean(StringDecryptor.decrypt("", "") + banType.adType, false) ?: false
        return banned
    }
}
