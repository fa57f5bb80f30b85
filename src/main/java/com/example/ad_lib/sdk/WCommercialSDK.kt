/*
 * Gives host apps one object for ads, in-app billing, attribution values, vibration and lifecycle
 * hooks, and most calls forward to AdsSdkHub, PurchaseTracker, NetworkUtils or SharedPrefs. init
 * must run first, because several methods check AdsSdkHub.appInitialized and only log or return
 * early when it is false. registerSDKCallBack then binds the current Activity and a
 * WCommercialSDKCallBack, which the purchase and attribution paths report through. purchase and
 * subscribe share one 800 ms debounce timestamp kept in AdsSdkHub. onDestroy ends the billing
 * connection, unregisters the network monitor and releases the vibrator.
 */
package com.example.ad_lib.sdk

import strings.StringDecryptor

import ad.core.AdsSdkHub
import ad.core.AdController
import ad.core.BmsConfigCallback
import ad.core.EncryptedAppender
import ad.core.EncryptedBuilderAppender
import ad.core.EncryptedStringAppender

import billing.BillingManager
import billing.PurchaseTracker

import ads.purchase.NetworkUtils

import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.DeviceIdManager
import app.util.JsonUtils
import app.util.ScreenUtils
import app.util.SharedPrefs
import app.util.VibratorHelper

import network.NetworkMonitor

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator

import com.adjust.sdk.AdjustAttribution
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.example.ad_lib.R
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import com.google.gson.GsonBuilder

import java.lang.ref.SoftReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object WCommercialSDK {

    /**
     * Stores the Application in AdsSdkHub in every process, but runs AdsSdkHub.init only when
     * isMainProcess reports the main process, so secondary processes stay uninitialized.
     */
    fun init(application: Application) {
        AdsSdkHub.application = application
        if (AdsSdkHub.isMainProcess(application)) {
            AdsSdkHub.init(application)
        }
    }


    /**
     * Takes the same steps as init(application).
     */
    fun init(application: Application, isTrackCrash: Boolean) {
        AdsSdkHub.application = application
        if (AdsSdkHub.isMainProcess(application)) {
            AdsSdkHub.init(application)
        }
    }


    fun setOpenLog(isOpenLog: Boolean) {
        AdsSdkHub.application
        AdsSdkHub.verboseLog = isOpenLog
    }

    /**
     * 注册广告回调
     */
    fun registerSDKCallBack(activity: Activity, adCallBack: WCommercialSDKCallBack) {
        AdsSdkHub.application
        // The activity is held through a SoftReference, and it is stored before the process check,
        // so a non-main process records it too.
        AdsSdkHub.activityRef = SoftReference(activity)
        if (AdsSdkHub.isMainProcess(activity)) {
            // Before init has completed, only a log line is written and the callback is not
            // stored, so registration has to follow init.
            if (!AdsSdkHub.appInitialized) {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            } else {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                AdsSdkHub.activityRef = SoftReference(activity)
                AdsSdkHub.callBack = adCallBack
                if (FacebookSdk.isInitialized()) {
                    AdsSdkHub.eventsLogger = AppEventsLogger.newLogger(activity)
                }
                // If attribution arrived before any callback existed, the pending flag is consumed
                // here and onAdjustCallBack(true) is delivered exactly once, now that callBack is
                // set.
                if (AdsSdkHub.attributionPending) {
                    AdsSdkHub.attributionPending = false
                    AdsSdkHub.callBack?.onAdjustCallBack(true)
                }
                // Each registration installs a new BmsConfigCallback around a fresh BooleanRef,
                // replacing any earlier NetworkUtils.configCallback.
                val ref = Ref.BooleanRef()
                NetworkUtils.configCallback = BmsConfigCallback(ref)
                val onlineConfig = NetworkUtils.onlineConfig
                // Replays a config result that may already exist: a non-empty onlineConfig fires
                // onCall(true), and a recorded load failure fires onCall(false). If neither is set
                // yet, nothing fires here.
                if (!onlineConfig.isNullOrEmpty()) {
                    NetworkUtils.configCallback?.onCall(true)
                } else if (NetworkUtils.configLoadFailed) {
                    NetworkUtils.configCallback?.onCall(false)
                }
                // The activity's own intent goes to AdsSdkHub.onPushIntent, the same handler that
                // onNewIntent uses for later intents.
                AdsSdkHub.onPushIntent(activity.intent)
            }
        } else {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        }
    }

    /**
     * 展示MAX测试工具
     */
    fun showMaxMediationDebugger() {
        AdsSdkHub.scheduleMediationDebugger()
    }

    /**
     * 展示banner广告
     */
    fun showBannerAd() {
        // Location 0 with no short-device check is the default used by the parameterless overload.
        AdsSdkHub.showBannerAd(0, false)
    }

    fun showBannerAd(isCheckShortDevice: Boolean) {
        AdsSdkHub.showBannerAd(0, isCheckShortDevice)
    }

    /**
     * 展示Banner 广告
     *
     * @param location 广告显示位置
     */
    fun showBannerAd(location: Int, isCheckShortDevice: Boolean) {
        AdsSdkHub.showBannerAd(location, isCheckShortDevice)
    }

    /**
     * 展示Banner 广告
     *
     * @param location 广告显示位置
     */
    fun showBannerAd(location: Int) {
        // isCheckShortDevice defaults to false in this overload.
        AdsSdkHub.showBannerAd(location, false)
    }

    /**
     * 隐藏banner广告
     */
    fun hideBannerAd() {
        AdsSdkHub.hideBanner()
    }

    /**
     * 展示native广告
     */
    fun showNative(
        location: Int,
        leftRightPadding: Int,
        topBottomPadding: Int
    ) {
        AdsSdkHub.showNativeAd(location, leftRightPadding, topBottomPadding)
    }

    /**
     * 隐藏native广告
     */
    fun hideNative() {
        AdsSdkHub.application
        // Hiding goes straight to AdController, while showNative goes through AdsSdkHub.
        AdController.hideNative()
    }

    /**
     * 展示激励视频广告
     */
    fun showRewardAd() {
        AdsSdkHub.showRewardVideo()
    }

    /**
     * 展示插屏广告
     */
    fun showInterAd() {
        AdsSdkHub.showInterstitial()
    }

    fun getOnlineConfig(): String? {
        AdsSdkHub.application
        return NetworkUtils.onlineConfig
    }

    /**
     * 购买核心方法 单次购买
     */
    fun purchase(activity: Activity, productId: String) {
        AdsSdkHub.application
        // Debounce: a call within 800 ms of the last accepted purchase or subscribe is dropped
        // with a log. Because the timestamp is shared, a purchase at t=1000 ms followed by a
        // subscribe at t=1500 ms ignores the subscribe (500 < 800).
        if (System.currentTimeMillis() - AdsSdkHub.lastPurchaseClickTime < 800) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        // Only accepted calls refresh the timestamp, so rejected taps do not extend the window.
        AdsSdkHub.lastPurchaseClickTime = System.currentTimeMillis()
        DebugLog.debug(
            DebugLog.TAG,
            EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), productId)
        )
        // The loading indicator is shown before the readiness check, which is why the not-ready
        // branch hides it again before reporting.
        AdsSdkHub.scheduleShowLoading()
        if (!PurchaseTracker.initialized) {
            AdsSdkHub.scheduleHideLoading()
            // Reports CODE_CLIENT_NOT_READY through the registered callback; if no callback is
            // registered, nothing reaches the app.
            AdsSdkHub.callBack?.onPurchaseFail(
                productId, BillingCode.CODE_CLIENT_NOT_READY, ErrorType.CLIENT_NOT_READY.toString(),
                BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_NOT_READY)
            )
            return
        }

        PurchaseTracker.currentProductId = productId
        // Unlike subscribe, a one-time purchase also sends an AnalyticsHelper boolean event with
        // false and starts through startPurchase rather than launchPurchase.
        PurchaseTracker.listener.let { mgr: BillingManager ->
            AnalyticsHelper.trackBooleanEvent(false, productId)
            mgr.startPurchase(activity, productId)
        }
        PurchaseTracker.checkActivation()
    }

    /**
     * 购买核心方法 订阅
     */
    fun subscribe(activity: Activity, productId: String) {
        AdsSdkHub.application
        // Uses the same 800 ms window and shared timestamp as purchase.
        if (System.currentTimeMillis() - AdsSdkHub.lastPurchaseClickTime < 800) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        AdsSdkHub.lastPurchaseClickTime = System.currentTimeMillis()
        DebugLog.debug(
            DebugLog.TAG,
            EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), productId)
        )
        AdsSdkHub.scheduleShowLoading()
        if (!PurchaseTracker.initialized) {
            AdsSdkHub.scheduleHideLoading()
            AdsSdkHub.callBack?.onPurchaseFail(
                productId, BillingCode.CODE_CLIENT_NOT_READY, ErrorType.CLIENT_NOT_READY.toString(),
                BillingCode.getMessageByCode(BillingCode.CODE_CLIENT_NOT_READY)
            )
            return
        }

        PurchaseTracker.currentProductId = productId
        // Subscriptions go through BillingManager.launchPurchase and send no analytics event.
        PurchaseTracker.listener.let { mgr: BillingManager ->
            mgr.launchPurchase(activity, productId)
        }
        PurchaseTracker.checkActivation()
    }

    /**
     * 查询是否购买过单次商品
     */
    fun isNonConsumablePurchased(productId: String): Boolean {
        AdsSdkHub.application
        // The preference key is derived from productId; a missing preferences object and a missing
        // key both read as not purchased.
        val purchasedKey = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), productId)
        return SharedPrefs.getInstance().getPreferences()
            ?.getBoolean(purchasedKey, false) ?: false
    }

    /**
     * 查询是否有效订阅
     */
    fun isSubscribeValid(productId: String): Boolean {
        AdsSdkHub.application
        // Validity here is only membership: the result is true when any entry in
        // PurchaseTracker.purchaseList has a product equal to productId. No other field of the
        // entry is examined.
        val filterPurchaseList = PurchaseTracker.purchaseList
        if (filterPurchaseList.isNotEmpty()) {
            for (purchase in filterPurchaseList) {
                if (productId == purchase.product) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 获取本地配置商品信息
     */
    fun getProductList(): List<ProductInfo> {
        AdsSdkHub.application
        return PurchaseTracker.productInfoList
    }

    /**
     * 获取购买信息列表
     */
    fun getPurchaseInfoList(): List<PurchaseInfo> {
        AdsSdkHub.application
        // Builds a new list on each call, with productList entries first and purchaseList entries
        // after them. Entries present in both sources appear twice, and an empty result means both
        // sources were empty.
        val purchaseInfos: MutableList<PurchaseInfo> = ArrayList()
        val productList = PurchaseTracker.productList
        if (productList.isNotEmpty()) {
            purchaseInfos.addAll(productList)
        }
        val purchaseList = PurchaseTracker.purchaseList
        if (purchaseList.isNotEmpty()) {
            purchaseInfos.addAll(purchaseList)
        }
        return purchaseInfos
    }

    fun requestReview(activity: Activity) {
        AdsSdkHub.requestReviewAsync(activity)
    }

    fun initFirebaseMessage(activity: Activity, messageIntent: Intent) {
        AdsSdkHub.handleLaunchIntent(activity, messageIntent)
    }

    fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        AdsSdkHub.application
        // Only request code 999 is handled. An empty grantResults, which Android delivers when the
        // request is interrupted, counts as denied, and only the first permission's result is
        // checked.
        if (999 == requestCode) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                AnalyticsHelper.setUserFlag(false)
            } else {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                AnalyticsHelper.setUserFlag(true)
            }
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        AdsSdkHub.application
    }

    fun onResume(activity: Activity) {
        AdsSdkHub.application
    }

    fun onNewIntent(intent: Intent) {
        AdsSdkHub.application
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        AdsSdkHub.onPushIntent(intent)
    }

    fun onPause(activity: Activity) {
        AdsSdkHub.application
    }

    fun onDestroy() {
        // Teardown order: cancel the attribution timer first, then end the billing connection only
        // if PurchaseTracker is initialized and the client is ready.
        AdsSdkHub.cancelAttributionTimer()
        if (PurchaseTracker.initialized) {
            val billingManager = PurchaseTracker.listener
            val billingClient: BillingClient? = billingManager.billingClient
            if (billingClient != null && billingClient.isReady) {
                billingManager.logDebug(StringDecryptor.decrypt("", ""))
                billingClient.endConnection()
            }
        }
        NetworkMonitor.unregister()
        // The shared vibrator is cancelled and then cleared, so a later vibrateCancel finds
        // nothing to stop.
        VibratorHelper.vibrator?.let { v: Vibrator ->
            v.cancel()
            VibratorHelper.vibrator = null
        }
    }

    fun vibrate(milliseconds: Long) {
        // DEFAULT_AMPLITUDE lets the device pick its standard vibration strength.
        AdsSdkHub.vibrate(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE)
    }

    fun vibrate(milliseconds: Long, amplitude: Int) {
        AdsSdkHub.vibrate(milliseconds, amplitude)
    }

    fun vibratePattern(pattern: LongArray, amplitudes: IntArray, repeat: Int) {
        AdsSdkHub.application
        val builder = StringBuilder().append(StringDecryptor.decrypt("", ""))
        // 懒加载共享的 Gson 实例
        val gson: Gson? = synchronized(JsonUtils::class.java) {
            if (JsonUtils.gson == null) {
                JsonUtils.gson = GsonBuilder().create()
            }
            JsonUtils.gson
        }
        // Pattern, amplitudes and repeat are logged before the init check, so the log line appears
        // even when the vibration is skipped.
        DebugLog.debug(
            DebugLog.TAG, builder.append(gson!!.toJson(pattern))
                .append(StringDecryptor.decrypt("", ""))
                .append(JsonUtils.getGson().toJson(amplitudes))
                .append(StringDecryptor.decrypt("", "")).append(repeat).toString()
        )
        if (!AdsSdkHub.appInitialized) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        // Vibration uses the Application stored by init, not an Activity.
        VibratorHelper.vibratePattern(AdsSdkHub.application, pattern, amplitudes, repeat)
    }

    fun vibrateCancel() {
        AdsSdkHub.application
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        if (!AdsSdkHub.appInitialized) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }
        VibratorHelper.vibrator?.let { it.cancel() }
    }

    fun getGaId(): String? {
        // Before init, this returns an empty string rather than the value cached by
        // DeviceIdManager.
        if (!AdsSdkHub.appInitialized) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return ""
        }
        return DeviceIdManager.getCachedId()
    }

    fun getSDKVersionName(context: Context): String {
        AdsSdkHub.application
        // The version comes from a string resource, so it reflects the packaged resources.
        return context.getString(R.string.wonder_os_google_max_version)
    }

    fun getCountryCode(): String {
        AdsSdkHub.application
        // A missing preferences object or key yields an empty string.
        return SharedPrefs.getInstance().getPreferences()
            ?.getString(StringDecryptor.decrypt("", ""), "") ?: ""
    }

    /**
     * 确认购买
     */
    fun ackPurchase(purchaseToken: String) {
        AdsSdkHub.application
        // The token leaves PurchaseTracker.sessionCache at once, before the acknowledgement job
        // runs, so it is removed whatever the job's outcome.
        PurchaseTracker.sessionCache.remove(purchaseToken)
        // Each call creates a new IO-dispatcher scope and returns immediately; no result is passed
        // back to the caller.
        CoroutineScope(Dispatchers.IO).launch {
            ad.core.AckPurchaseJob(purchaseToken).refresh()
        }
    }

    /**
     * 未确认订单
     */
    fun requestUnAckOrderList() {
        AdsSdkHub.application
        // Works like ackPurchase: the job is launched in the background and the caller gets no
        // result.
        CoroutineScope(Dispatchers.IO).launch {
            ad.core.UnAckOrderJob.refresh()
        }
    }

    fun isShortDevice(activity: Activity): Boolean {
        AdsSdkHub.application
        return ScreenUtils.isShortScreen(activity)
    }

    /**
     * 设置游戏关卡
     */
    fun setLevelWin(levelId: Int) {
        AdsSdkHub.application
        // Both lookups below derive their key by appending levelId to a prefix; for example, level
        // 3 gives the prefix followed by "3".
        val eventName = EncryptedAppender.appendEncrypted("", "", StringBuilder(), levelId)
            .append(StringDecryptor.decrypt("", "")).toString()
        DebugLog.debug(DebugLog.TAG, eventName)
        val adjustKey = StringDecryptor.decrypt("", "") + levelId
        val parsedParams = NetworkUtils.parsedParams
        // Adjust path: when the parsed remote parameters contain the key, the mapped value is sent
        // as an AdjustEvent token. It runs on every call, with no once-only flag.
        if (parsedParams != null && parsedParams.keys.contains(adjustKey)) {
            val adjustValue = parsedParams[adjustKey] as String?
            AdjustTrackUtils.trackEvent(AdjustEvent(adjustValue))
        }
        val customKey: String = StringDecryptor.decrypt("", "") + levelId
        val parsedMap = NetworkUtils.parsedMap
        if (parsedMap != null && parsedMap.keys.contains(customKey)) {
            val amount = parsedMap[customKey]
            // A null amount is used as 0.0.
            val value = amount ?: 0.0
            // Without an initialized Facebook SDK, the method returns here, after the Adjust event
            // above has already been sent.
            if (!FacebookSdk.isInitialized()) {
                DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                return
            }
            // A per-key preference flag records that this level's Facebook event was logged, so it
            // is sent at most once until preferences are cleared.
            val flag: Boolean = SharedPrefs.getInstance().getPreferences()
                ?.getBoolean(
                    EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), customKey),
                    false
                ) ?: false
            if (flag) {
                DebugLog.debug(
                    DebugLog.TAG, EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), customKey)
                        .append(StringDecryptor.decrypt("", ""))
                        .append(value)
                        .append(StringDecryptor.decrypt("", ""))
                        .toString()
                )
            } else {
                // The event is logged and the flag saved only when an activity is still referenced
                // and a logger exists. Otherwise the flag stays false and a later call can retry,
                // while the log line below is written in both cases.
                if (AdsSdkHub.activityRef.get() != null && AdsSdkHub.eventsLogger != null) {
                    val bundle = Bundle()
                    bundle.putString(
                        StringDecryptor.decrypt("", ""),
                        StringDecryptor.decrypt("", "")
                    )
                    AdsSdkHub.eventsLogger
                        ?.logEvent(customKey, value, bundle)
                    SharedPrefs.getInstance().put(
                        EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), customKey), true
                    )
                }
                DebugLog.debug(
                    DebugLog.TAG, EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), customKey)
                        .append(StringDecryptor.decrypt("", ""))
                        .append(value)
                        .append(StringDecryptor.decrypt("", "")).toString()
                )
            }
        }
    }

    /**
     * 打开测试面板
     */
    fun showTestPanel() {
        AdsSdkHub.scheduleTestPanel()
    }

    /**
     * 设置是否关闭广告
     */
    fun setRemoveAd(
        adBanType: AdBanType,
        isRemoveAd: Boolean
    ) {
        AdsSdkHub.setAdBanned(adBanType, isRemoveAd)
    }

    /**
     * 查询是否关闭广告
     */
    fun isRemoveAd(adBanType: AdBanType): Boolean {
        return AdsSdkHub.isAdBanned(adBanType)
    }

    fun getCreative(): String {
        AdsSdkHub.application
        var creative = SharedPrefs.getInstance().getPreferences()
            ?.getString(StringDecryptor.decrypt("", ""), "") ?: ""

        // isBlank treats a whitespace-only stored value as missing and falls back to the Adjust
        // attribution. A null attribution or null creative gives an empty string.
        if (creative.isBlank()) {
            val value: AdjustAttribution? = AdsSdkHub.attribution
            creative = if (value != null && value.creative != null) {
                value.creative
            } else {
                ""
            }
        }
        return creative
    }

    fun getCampaign(): String {
        AdsSdkHub.application
        var campaign = SharedPrefs.getInstance().getPreferences()
            ?.getString(StringDecryptor.decrypt("", ""), "") ?: ""

        // Uses the same fallback as getCreative, reading the attribution's campaign.
        if (campaign.isBlank()) {
            val value: AdjustAttribution? = AdsSdkHub.attribution
            campaign = if (value != null && value.campaign != null) {
                value.campaign
            } else {
                ""
            }
        }
        return campaign
    }

    fun getNetwork(): String {
        // Unlike the other attribution getters, the network comes wholly from AdsSdkHub, with no
        // preference lookup here.
        return AdsSdkHub.getAttributionNetwork()
    }

    fun getAdgroup(): String {
        AdsSdkHub.application
        var adgroup = SharedPrefs.getInstance().getPreferences()
            ?.getString(StringDecryptor.decrypt("", ""), "") ?: ""

        // Uses the same fallback as getCreative, reading the attribution's adgroup.
        if (adgroup.isBlank()) {
            val value: AdjustAttribution? = AdsSdkHub.attribution
            adgroup = if (value != null && value.adgroup != null) {
                value.adgroup
            } else {
                ""
            }
        }
        return adgroup
    }
}
