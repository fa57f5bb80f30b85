package com.example.ad_lib.jobs

import ad.core.AdController
import ad.core.AdManager
import ad.core.AdsSdkHub
import ad.core.ConsentLifecycleObserver
import ad.report.AdLoader
import ad.report.AdSlot
import ads.purchase.NetworkUtils
import android.app.Activity
import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import app.ads.AdSdkInitializer
import app.ads.AppLovinBanner
import app.ads.AppOpenAdLoader
import app.ads.InterstitialLoader
import app.ads.NativeAdController
import app.ads.RewardedAdController
import app.util.SharedPrefs
import com.adjust.sdk.Adjust
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdk
import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.AdConfigBean
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import com.google.gson.Gson
import java.lang.ref.SoftReference
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The host of the ad tests: an activity, the SDK hub as its start would have left it, and a callback that records. */
abstract class AdHost {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var activity: Activity
    /** What the host received, as "name" or "name(message)". */
    val calls = mutableListOf<String>()
    private var maxStarted = false

    @Before
    fun startHost() {
        resetHub()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdsSdkHub.application = app
        // init, registerSDKCallBack and initAds stop at hidden (blank) names: set the hub as they would have set it
        AdsSdkHub.activityRef = SoftReference(activity)
        AdsSdkHub.appInitialized = true
        AdsSdkHub.adsInitialized = true
        AdsSdkHub.callBack = Proxy.newProxyInstance(
            WCommercialSDKCallBack::class.java.classLoader, arrayOf(WCommercialSDKCallBack::class.java)
        ) { proxy, m, args ->
            when (m.name) {
                "hashCode" -> 0
                "equals" -> proxy === args?.get(0)
                "toString" -> "host"
                else -> calls.add(m.name + (args?.filterIsInstance<String>()?.takeIf { it.isNotEmpty() }
                    ?.joinToString(",", "(", ")") ?: "")).let { null }
            }
        } as WCommercialSDKCallBack
    }

    @After
    fun stopHost() {
        AdsSdkHub.loadingDialog?.dismiss()
        resetHub()
    }

    /** The SDK state these tests set, at its first values (it is static: other tests share it). */
    private fun resetHub() {
        AdsSdkHub.apply {
            callBack = null; activityRef = SoftReference(null); appInitialized = false; adsInitialized = false
            config = null; loadingDialog = null
        }
        pastDoubleTapGuard()
        AdController.apply {
            initState = SdkInitState.NONE; adUnitId = ""; bannerLocation = 0; currentAd = null; nativeShowing = false
            shownNativeSlots.clear(); configsByType.clear(); nativeLocation = 0; nativeLeftRightPadding = 0; nativeTopBottomPadding = 0
        }
        AdManager.adCache.clear()
        AdSdkInitializer.initialized = false
        ConsentLifecycleObserver.apply { fullScreenAdShowing = false; resumed = false; paused = false }
        NetworkUtils.apply {
            interstitialRules = arrayOf(1, 0, 0, 0); splashRules = arrayOf(0, 0, 0, 0); timeoutSeconds = 30; isConfigured = false
        }
        MaxAd.nextLoadError = null
        MaxAd.nextDisplayError = null
        SharedPrefs.instance = null
    }

    /** MAX started as initAds would have started it (under its hidden platform name), with the config the hidden-named asset would hold. */
    fun startMax() {
        if (maxStarted) return
        maxStarted = true
        AdsSdkHub.config = Gson().fromJson(
            """{"config_version":2000,"maxAppKey":"max-key","urlOfPrivacy":"https://example.com/privacy"}""",
            SDKConfig::class.java
        )
        AdSdkInitializer.initializeSdk("max-key", activity, Executors.newSingleThreadExecutor())
        idle()
    }

    /** The slot loadAdConfigs would make for [unit], with the loader its type (a hidden name) picks; loaded unless said. */
    fun slot(loader: AdLoader, unit: String, loaded: Boolean = true): AdSlot {
        startMax()
        val slot = AdSlot(AdConfigBean("", "", "", unit))
        slot.adLoader = loader
        AdManager.adCache.getOrPut("") { ArrayList() }.add(slot)
        loader.load(unit, slot.listener)
        if (loaded) idle()
        return slot
    }

    fun pastDoubleTapGuard() = AdsSdkHub.apply {
        lastRewardShowTime = 0; lastInterstitialShowTime = 0; lastBannerShowTime = 0; lastNativeShowTime = 0
    }

    /** Presses a show button (past the 800 ms double-tap guard, not under test here) and lets the ad run. */
    fun tap(press: () -> Unit) {
        pastDoubleTapGuard()
        press()
        idle()
    }

    /** A new install: the SDK's preferences are empty. */
    fun freshInstall() = SharedPrefs.getInstance().preferences!!.edit().clear().commit()

    fun failed(callback: String, code: Int) = "$callback(${AdErrorCode.fromCode(code).message})"

    /** Runs the main looper for [ms]. */
    fun idle(ms: Long = 0) {
        val end = SystemClock.uptimeMillis() + ms
        while (true) try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(maxOf(0, end - SystemClock.uptimeMillis())))
            return
        } catch (e: ClassCastException) {
            // the ad revenue bookkeeping keeps an int and floats under one hidden (blank) pref name and stops there: go on behind it
            if (e.stackTrace.none { it.methodName == "trackRevenue" || it.methodName == "onAdRevenue" }) throw e
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class AdJobsTest : AdHost() {

    @Test
    fun rewardedVideoPlaysToTheEnd() {
        slot(RewardedAdController(), "reward-unit")
        tap { WCommercialSDK.showRewardAd() }
        assertEquals(listOf("onRewardVideoShow", "onRewardVideoFinish"), calls)
        assertEquals("reward-unit", Adjust.getTrackedAdRevenues().last().adRevenueUnit)
        assertNull(AdsSdkHub.loadingDialog)
    }

    @Test
    fun interstitialShowsAndCloses() {
        slot(InterstitialLoader(), "inter-unit")
        tap { WCommercialSDK.showInterAd() }
        assertEquals(listOf("onInterstitialShow", "onInterstitialClose"), calls)
        assertEquals("inter-unit", Adjust.getTrackedAdRevenues().last().adRevenueUnit)
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp")
    fun bannerShowsAtTheTopOfALongScreenAndHides() {
        val banner = AppLovinBanner()
        slot(banner, "banner-unit")
        tap { WCommercialSDK.showBannerAd(1, true) }
        val box = banner.container!!
        assertEquals(listOf("onBannerShow"), calls)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (box.layoutParams as FrameLayout.LayoutParams).gravity)
        assertTrue(box.getChildAt(0) is MaxAdView)
        tap { WCommercialSDK.hideBannerAd() }
        assertEquals(listOf("onBannerShow", "onBannerRemoved"), calls)
        assertEquals(View.GONE, box.visibility)
    }

    @Test
    fun nativeShowsRefreshesAndHides() {
        NetworkUtils.timeoutSeconds = 1 // the refresh interval the BMS config would have given
        val native = NativeAdController()
        slot(native, "native-unit")
        tap { WCommercialSDK.showNative(0, 20, 40) }
        val box = native.container!!
        val params = box.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf("onNativeShow"), calls)
        assertEquals(View.VISIBLE, box.visibility)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, params.gravity)
        assertEquals(40 * activity.windowManager.currentWindowMetrics.bounds.height() / 1334, params.bottomMargin)
        assertEquals("native-unit", box.findViewById<TextView>(R.id.title_text_view).text.toString())
        for (i in 0 until 50) if (calls.size < 2) { Thread.sleep(100); idle() } // the refresh timer runs in the background
        assertEquals(listOf("onNativeShow", "onNativeShow"), calls)
        WCommercialSDK.hideNative()
        idle()
        assertEquals(listOf("onNativeShow", "onNativeShow", "onNativeRemoved"), calls)
        assertEquals(View.GONE, box.visibility)
    }

    @Test
    fun appOpenAdShowsWhenTheAppComesBack() {
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val screen = Robolectric.buildActivity(Activity::class.java).setup()
        slot(AppOpenAdLoader(), "open-unit")
        // the BMS config (its URL is hidden) would have switched the app-open ad on and marked itself reported
        NetworkUtils.splashRules = arrayOf(1, 0, 0, 0)
        NetworkUtils.isConfigured = true
        screen.pause().stop()
        idle(1000)
        screen.start().resume()
        idle(1000)
        screen.pause().stop()
        idle(1000)
        assertEquals(listOf("onSplashShow", "onSplashClose"), calls)
        assertEquals("open-unit", Adjust.getTrackedAdRevenues().last().adRevenueUnit)
    }

    @Test
    fun removedRewardedAdGivesTheRewardWithoutAnAd() {
        WCommercialSDK.setRemoveAd(AdBanType.REWARD, true)
        assertTrue(WCommercialSDK.isRemoveAd(AdBanType.REWARD))
        assertFalse(WCommercialSDK.isRemoveAd(AdBanType.INSERT))
        tap { WCommercialSDK.showRewardAd() }
        assertEquals(listOf("onRewardVideoFinish"), calls)
    }

    @Test
    fun maxMediationDebuggerOpensOnTheAppsSdk() {
        WCommercialSDK.showMaxMediationDebugger()
        idle()
        assertSame(app, AppLovinSdk.requireContext())
    }
}
