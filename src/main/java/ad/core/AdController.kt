/*
 * Runs the app's ad flow from one shared singleton: it groups ad configs by type and decides
 * whether a splash or banner ad may be shown. It also releases the current banner and hides native
 * ads. showSplash and showBanner both check ad bans first, then fetch a loader or a cached slot,
 * and report failures through AdsSdkHub.callBack and analytics. Both pick the failure code from
 * initState, so initState should be set before they run. The current banner slot in currentAd and
 * the list of shown native slots are shared with releaseBanner and hideNative.
 */
package ad.core

import android.view.View
import ad.report.AdSlot
import ad.report.AdPlatform
import ad.report.BoolAdState
import app.ads.AppLovinBanner
import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.ScreenUtils
import app.util.SharedPrefs
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import com.google.gson.Gson
import ads.purchase.NetworkUtils
import strings.StringDecryptor

// 广告流程控制器：单例模块，负责广告配置管理、初始化状态、Splash/Banner 加载与展示流程控制。
object AdController {

    val adsByKey = linkedMapOf<String, AdPlatform>()
    /**
     * Configs are grouped into one list per type string, and types keep the order in which they
     * were first added.
     */
    val configsByType = linkedMapOf<String, ArrayList<AdConfigBean>>()
    /**
     * Decides which error code showSplash and showBanner report when no ad is available: NONE,
     * FAIL or SUCCESS each map to a different code.
     */
    var initState = SdkInitState.NONE
    var adUnitId = StringDecryptor.decrypt("", "")

    var bannerLocation = 0
    /**
     * Holds the banner slot last shown by showBanner; releaseBanner reads it but does not clear
     * it.
     */
    var currentAd: AdSlot? = null
    @Volatile
    var nativeShowing = false
    var nativeLocation = 0
    var nativeLeftRightPadding = 0
    var nativeTopBottomPadding = 0

    val shownNativeSlots = arrayListOf<AdSlot>()

    /**
     * 添加配置
     * @param con 配置信息
     */
    fun addConfig(con: AdConfigBean) {
        // Creates the list on a type's first config, so later configs with the same type are
        // appended to it.
        if (!configsByType.containsKey(con.type)) {
            configsByType[con.type] = ArrayList()
        }
        configsByType[con.type]?.add(con)
    }

    /**
     * 展示开屏广告
     * 业务流程：
     * 1. 检查标志位
     * 2. 更新启动次数
     * 3. 检查广告封禁
     * 4. 检查状态参数
     * 5. 调用广告加载
     */
    fun showSplash() {
        // 标志已置位时直接返回
        if (ConsentLifecycleObserver.fullScreenAdShowing) {
            val err = AdErrorCode.fromCode(10000002)
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + err.message)
            return
        }

        // 上报埋点事件
        AnalyticsHelper.trackSimpleEvent(StringDecryptor.decrypt("", ""))

        val key = StringDecryptor.decrypt("", "")
        // The stored count is read and incremented before any other check. A call that is later
        // blocked by a ban or a rule still counts as a launch; a missing preference counts as 0,
        // so the first call gives 1.
        val launchCount = (SharedPrefs.getInstance().getPreferences()?.getInt(key, 0) ?: 0) + 1
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + launchCount)

        // 更新启动计数到缓存
        SharedPrefs.getInstance().put(StringDecryptor.decrypt("", ""), launchCount)

        // 检查广告是否被配置封禁
        if (AdsSdkHub.isAdBanned(AdBanType.SPLASH)) {
            val err = AdErrorCode.fromCode(10000012)
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + err.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""), err.message, err.code
            )
            AdsSdkHub.callBack?.onSplashShowFail(err.message)
            return
        }

        // 获取状态参数
        val status = NetworkUtils.splashRules
        // With fewer than four rules, nothing else happens: no ad is loaded and no failure
        // callback is sent.
        if (status.size >= 4) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + Gson().toJson(status))

            val splashSwitch = status[0]    // 为 0 时不展示开屏
            val blockStart = status[1]      // 前若干次启动不展示
            val intervalSwitch = status[2]  // 非 0 时按间隔展示
            val showLimit = status[3]       // 展示次数上限，0 表示不限

            // 检查1、开屏开关是否关闭
            if (splashSwitch == 0) {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                val err = AdErrorCode.fromCode(10000004)
                AdsSdkHub.callBack?.onSplashShowFail(err.message)
                AnalyticsHelper.trackIntEvent(
                    StringDecryptor.decrypt("", ""), err.message, err.code
                )
                return
            }

            // 检查2、展示次数上限
            if (showLimit != 0) {
                // The show count is only read here and never incremented in this method.
                val showCount = (SharedPrefs.getInstance().getPreferences()
                    ?.getInt(SharedPrefs.splashShowCountKey, 0)) ?: 0
                if (showCount >= showLimit) {
                    DebugLog.debug(
                        DebugLog.TAG,
                        EncryptedAppender.appendEncrypted("", "", StringBuilder(), showLimit)
                            .append(StringDecryptor.decrypt("", ""))
                            .append(showCount).toString()
                    )
                    val err = AdErrorCode.fromCode(10000009)
                    AdsSdkHub.callBack?.onSplashShowFail(err.message)
                    AnalyticsHelper.trackIntEvent(
                        StringDecryptor.decrypt("", ""), err.message, err.code
                    )
                    return
                }
            }

            // 检查3、前 blockStart 次启动不展示
            if (blockStart != 0 && launchCount < blockStart + 1) {
                DebugLog.debug(
                    DebugLog.TAG,
                    EncryptedAppender.appendEncrypted("", "", StringBuilder(), blockStart)
                        .append(StringDecryptor.decrypt("", ""))
                        .append(launchCount).toString()
                )
                val err = AdErrorCode.fromCode(10000011)
                AdsSdkHub.callBack?.onSplashShowFail(err.message)
                AnalyticsHelper.trackIntEvent(
                    StringDecryptor.decrypt("", ""), err.message, err.code
                )
                return
            }

            // 检查4、间隔展示开启检测
            val showInterval = blockStart + 1
            if (intervalSwitch != 0 && launchCount != showInterval) {
                // Example: with blockStart 2 the period is 3. Launch 4 gives (4-2-1)%3 = 1 and is
                // rejected, while launch 6 gives 0 and is shown. With blockStart 0 the period is
                // 1, so the remainder is always 0.
                val remainder = (launchCount - blockStart - 1) % showInterval
                if (remainder != 0) {
                    DebugLog.debug(
                        DebugLog.TAG,
                        EncryptedAppender.appendEncrypted("", "", StringBuilder(), intervalSwitch)
                            .append(StringDecryptor.decrypt("", ""))
                            .append(remainder).toString()
                    )
                    val err = AdErrorCode.fromCode(10000014)
                    AdsSdkHub.callBack?.onSplashShowFail(err.message)
                    AnalyticsHelper.trackIntEvent(
                        StringDecryptor.decrypt("", ""), err.message, err.code
                    )
                    return
                }
            }

            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))

            // 调用广告加载
            AdManager.requestAd(StringDecryptor.decrypt("", ""), 5, { loader: AdSlot? ->
                val result: Boolean
                // A null loader means no splash ad could be provided, so the error chosen from
                // initState is reported, the loading indicator is hidden and the cached ads are
                // refreshed.
                if (loader != null) {
                    // 加载成功：设置开屏回调
                    loader.showCallback = SplashAdCallback()
                    loader.adLoader?.show()
                    result = true
                } else {
                    // 广告加载出错
                    val err = when (initState) {
                        SdkInitState.NONE -> AdErrorCode.fromCode(10000017)
                        SdkInitState.FAIL -> {
                            // For FAIL, the stored message is formatted with adUnitId and wrapped
                            // in a new AdErrorCode that keeps the same code.
                            val msg = AdErrorCode
                                .fromCode(10000018)
                                .message.format(adUnitId)
                            AdErrorCode(10000018, msg)
                        }
                        SdkInitState.SUCCESS -> AdErrorCode.fromCode(10000003)
                    }
                    AdsSdkHub.callBack?.onSplashShowFail(err.message)
                    val eventName = StringDecryptor
                        .decrypt("", "")
                    AnalyticsHelper.trackIntEvent(eventName, err.message, err.code)
                    AdsSdkHub.scheduleHideLoading()

                    AdManager.refreshCachedAds(StringDecryptor.decrypt("", ""))

                    result = true
                }
                // The callback returns true on both success and failure.
                result
            }, true)
        }
    }

    /**
     * 展示 Banner 广告
     * @param index 请求索引
     * @param checkShortScreen 是否做短屏检测
     */
    fun showBanner(index: Int, checkShortScreen: Boolean) {
        // 检查1、是否短屏
        if (checkShortScreen) {
            val isShort = ScreenUtils.isShortScreen(AdsSdkHub.activityRef.get())
            if (isShort) {
                DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                return
            }
        }

        // 检查2、广告是否被配置封禁
        if (AdsSdkHub.isAdBanned(AdBanType.BANNER)) {
            val err = AdErrorCode.fromCode(10000012)
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", "") + err.message)
            AdsSdkHub.callBack?.onBannerShowFail(err.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""), err.message, err.code
            )
            return
        }

        // 销毁旧 Banner 广告
        releaseBanner()

        bannerLocation = index

        val key = StringDecryptor.decrypt("", "")
        // Cached slots are sorted by the chained comparator and trimmed to the single top-ranked
        // one; an empty or missing cache entry becomes null and leads to the failure branch.
        val ads = AdManager.adCache[key]
            ?.takeIf { it.isNotEmpty() }
            ?.sortedWith(ChainedAdComparator(SortKeyComparator()))
            ?.let { if (it.size >= 1) it.subList(0, 1) else it }

        if (ads != null && ads.isNotEmpty()) {
            // 有可用广告
            if (ads.size == 1) {
                currentAd = ads[0]
                currentAd?.let {
                    it.showCallback = BannerAdListener()
                    it.adLoader?.show()
                }
            }
        } else {
            // 广告加载出错
            val err = when (initState) {
                SdkInitState.NONE -> AdErrorCode.fromCode(10000017)
                SdkInitState.FAIL -> {
                    val msg = AdErrorCode
                        .fromCode(10000018)
                        .message.format(adUnitId)
                    AdErrorCode(10000018, msg)
                }
                SdkInitState.SUCCESS -> AdErrorCode.fromCode(10000003)
            }
            AdsSdkHub.callBack?.onBannerShowFail(err.message)
            AnalyticsHelper.trackIntEvent(
                StringDecryptor.decrypt("", ""), err.message, err.code
            )
        }
    }

    /**
     * 释放 Banner 广告资源
     */
    fun releaseBanner() {
        val adLoader = currentAd?.adLoader
        // Only AppLovinBanner loaders are torn down: the container is emptied and hidden, the ad
        // view is destroyed and nulled, and the listener gets onAdClosed(false). Other loader
        // types are left as they are.
        if (adLoader is AppLovinBanner) {
            adLoader.container?.removeAllViews()
            adLoader.container?.visibility = View.GONE
            adLoader.adView?.destroy()
            adLoader.adView = null
            adLoader.listener?.onAdClosed(false)
        }
    }

    /**
     * 隐藏原生广告
     */
    fun hideNative() {
        // The flag is cleared before the slots are hidden.
        nativeShowing = false
        shownNativeSlots.forEach {
            // Each hide runs in its own try, so an exception on one slot is logged and the
            // remaining slots are still hidden.
            try {
                (it.adLoader as? BoolAdState)?.hide(true)
            } catch (e: Exception) {
                DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", "") + e.message)
            }
        }
        // The list is emptied after the loop, so every slot is hidden at most once per call.
        shownNativeSlots.clear()
    }
}
