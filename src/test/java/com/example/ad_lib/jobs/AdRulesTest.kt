/*
 * Checks the rules that decide whether an ad may show. Each test presses the SDK's show calls on
 * the AdHost fixture and compares the complete ordered list of callbacks the host recorded. Before
 * pressing, tests load a slot and set NetworkUtils' four-int rule arrays, which these tests read
 * as switch, launch threshold, interval and cap, or else the removal flags or the init state.
 * Failures are matched through failed(), which renders an AdErrorCode message, so each expected
 * list records which rule stopped which press, in order.
 */
package com.example.ad_lib.jobs

import ad.core.AdController
import ad.core.AdManager
import ad.core.ConsentLifecycleObserver
import ad.core.RewardVideoCallback
import ads.purchase.NetworkUtils
import android.view.Gravity
import android.widget.FrameLayout
import app.ads.AdListener
import app.ads.AppLovinBanner
import app.ads.AppOpenAdLoader
import app.ads.InterstitialLoader
import app.ads.NativeAdController
import app.ads.RewardedAdController
import app.util.SharedPrefs
import com.adjust.sdk.Adjust
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.example.ad_lib.sdk.enums.SdkInitState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRulesTest : AdHost() {

    private val interShown = listOf("onInterstitialShow", "onInterstitialClose")
    private val splashShown = listOf("onSplashShow", "onSplashClose")

    @Test
    fun interstitialSwitchLaunchCountIntervalAndDailyCap() {
        // A single loaded slot serves all nine presses; the expected list shows it ready again
        // after each ad closes.
        slot(InterstitialLoader(), "inter-unit")
        // Clearing the preferences resets the stored counts, so each rule set counts its presses
        // from one.
        fun rules(flags: Array<Int>, times: Int) {
            freshInstall()
            NetworkUtils.interstitialRules = flags
            repeat(times) { tap { WCommercialSDK.showInterAd() } }
        }
        rules(arrayOf(0, 0, 0, 0), 1) // switched off
        rules(arrayOf(), 1) // no rules in the config
        rules(arrayOf(1, 3, 0, 0), 3) // not before the 3rd call
        rules(arrayOf(1, 0, 2, 0), 2) // every 2nd call
        rules(arrayOf(1, 0, 0, 2), 1) // at most 2 a day ...
        // Sets the stored daily show count straight to the cap of 2, so the next press hits the
        // cap.
        SharedPrefs.getInstance().put(SharedPrefs.interstitialShowCountKey, 2)
        tap { WCommercialSDK.showInterAd() } // ... and today 2 were shown
        val fail = { code: Int -> failed("onInterstitialShowFail", code) }
        // The rule sets produce these results in turn. [0,0,0,0] gives 10000004, and the empty
        // array gives 10000010. [1,3,0,0] fails 10000011 twice and shows on press 3. [1,0,2,0]
        // fails 10000014 and then shows. [1,0,0,2] shows. At the capped count, the last press
        // fails 10000009.
        assertEquals(
            listOf(fail(10000004), fail(10000010), fail(10000011), fail(10000011)) + interShown +
                fail(10000014) + interShown + interShown + fail(10000009),
            calls
        )
    }

    @Test
    fun appOpenRules() {
        slot(AppOpenAdLoader(), "open-unit")
        fun launch(rules: Array<Int>) {
            NetworkUtils.splashRules = rules
            AdController.showSplash()
            idle()
        }
        // No callback is recorded for this launch; the expected list begins with the next launch's
        // switched-off failure.
        ConsentLifecycleObserver.fullScreenAdShowing = true // a full-screen ad is on screen: nothing happens
        launch(arrayOf(1, 0, 0, 0))
        ConsentLifecycleObserver.fullScreenAdShowing = false
        launch(arrayOf(0, 0, 0, 0)) // switched off
        freshInstall()
        launch(arrayOf(1, 0, 0, 2)) // at most 2 shows ...
        SharedPrefs.getInstance().put(SharedPrefs.splashShowCountKey, 2)
        launch(arrayOf(1, 0, 0, 2)) // ... and 2 were shown
        freshInstall()
        repeat(3) { launch(arrayOf(1, 2, 0, 0)) } // not in the first 2 launches
        freshInstall()
        // Launches made while switched off still count. The next two are launches 3 and 4, and the
        // first of them fails the interval rule (10000014), not the launch threshold (10000011).
        repeat(2) { launch(arrayOf(0, 0, 0, 0)) }
        repeat(2) { launch(arrayOf(1, 1, 1, 0)) } // launches 3 and 4, after 1 blocked: every 2nd
        val fail = { code: Int -> failed("onSplashShowFail", code) }
        // The launches produce these results in turn: a silent first launch, then 10000004, a
        // show, and 10000009 at the cap. Next come 10000011 twice and a show on the third launch,
        // then 10000004 twice, and finally 10000014 followed by a show.
        assertEquals(
            listOf(fail(10000004)) + splashShown + fail(10000009) + fail(10000011) + fail(10000011) + splashShown +
                fail(10000004) + fail(10000004) + fail(10000014) + splashShown,
            calls
        )
    }

    @Test
    fun adRemovalPerTypeAndForAll() {
        val native = NativeAdController()
        slot(native, "native-unit")
        tap { WCommercialSDK.showNative(0, 0, 0) }
        // Removing NATIVE takes down the native ad on screen, which reports onNativeRemoved;
        // BANNER stays allowed.
        tap { WCommercialSDK.setRemoveAd(AdBanType.NATIVE, true) } // the native on screen goes
        assertEquals(listOf(true, false), listOf(AdBanType.NATIVE, AdBanType.BANNER).map(WCommercialSDK::isRemoveAd))
        tap { WCommercialSDK.setRemoveAd(AdBanType.ALL, true) }
        assertTrue(AdBanType.values().all(WCommercialSDK::isRemoveAd))
        // A removed rewarded ad reports onRewardVideoFinish with no ad. Interstitial, banner and
        // app-open each fail with 10000012.
        tap { WCommercialSDK.showRewardAd() }
        tap { WCommercialSDK.showInterAd() }
        tap { WCommercialSDK.showBannerAd() }
        AdController.showSplash()
        tap { WCommercialSDK.setRemoveAd(AdBanType.ALL, false) }
        // Clearing ALL also clears NATIVE, which had been set on its own.
        assertTrue(AdBanType.values().none(WCommercialSDK::isRemoveAd))
        assertEquals(
            listOf("onNativeShow", "onNativeRemoved", "onRewardVideoFinish", failed("onInterstitialShowFail", 10000012),
                failed("onBannerShowFail", 10000012), failed("onSplashShowFail", 10000012)),
            calls
        )
    }

    @Test
    fun adRequestTimesOutOrWaitsForASlotToLoad() {
        // The first load and its retry both fail with no fill, so the slot never becomes ready.
        MaxAd.nextLoadError = MaxError(204, "No fill")
        slot(RewardedAdController(), "reward-unit") // fails; the slot loads again in 3 s ...
        MaxAd.nextLoadError = MaxError(204, "No fill") // ... and fails again
        tap { WCommercialSDK.showRewardAd() }
        // After 3 s with no ready slot, the waiting request gives up and reports 10000003.
        idle(3000)
        AdManager.adCache.clear()
        slot(RewardedAdController(), "reward-unit-2", loaded = false) // a slot still loading
        // This request waits instead: the slot finishes loading inside tap's idle, so the ad shows
        // and plays to the end.
        tap { WCommercialSDK.showRewardAd() }
        assertEquals(listOf(failed("onRewardVideoShowFail", 10000003), "onRewardVideoShow", "onRewardVideoFinish"), calls)
        assertEquals("reward-unit-2", Adjust.getTrackedAdRevenues().last().adRevenueUnit)
    }

    @Test
    fun theHighestBidShowsFirst() {
        val low = InterstitialLoader()
        val high = InterstitialLoader()
        slot(low, "low-bid")
        slot(high, "high-bid")
        low.bidPrice = 0.2 // what the networks would have bid (the stand-in bids 0)
        high.bidPrice = 0.5
        // With both slots loaded, the one bidding 0.5 plays instead of the one bidding 0.2. Only
        // one interstitial shows, and the revenue unit name confirms which.
        tap { WCommercialSDK.showInterAd() }
        assertEquals(interShown, calls)
        assertEquals("high-bid", Adjust.getTrackedAdRevenues().last().adRevenueUnit)
    }

    @Test
    fun noAdMessageFollowsTheAdSdkInitState() {
        // Switches the app-open ad on so it reaches the no-ad check instead of failing as switched
        // off.
        NetworkUtils.splashRules = arrayOf(1, 0, 0, 0)
        AdController.adUnitId = "max-unit"
        for (state in SdkInitState.values()) {
            AdController.initState = state
            tap {
                WCommercialSDK.showRewardAd()
                WCommercialSDK.showInterAd()
                WCommercialSDK.showBannerAd()
                WCommercialSDK.showNative(0, 0, 0)
                AdController.showSplash()
            }
            idle(5000) // no slot fills within the requests' 3 s (5 s for the app-open ad)
        }
        val message = mapOf(
            SdkInitState.NONE to AdErrorCode.fromCode(10000017).message,
            SdkInitState.FAIL to AdErrorCode.fromCode(10000018).message.format("max-unit"),
            SdkInitState.SUCCESS to AdErrorCode.fromCode(10000003).message
        )
        // Failures arrive in this order rather than call order: banner's first, then rewarded,
        // interstitial, native and app-open.
        val callbacks = listOf("onBannerShowFail", "onRewardVideoShowFail", "onInterstitialShowFail", "onNativeShowFail", "onSplashShowFail")
        assertEquals(SdkInitState.values().flatMap { s -> callbacks.map { "$it(${message[s]})" } }, calls)
    }

    @Test
    fun bannerAtTheBottomForLocation0AndNoneOnAShortDevice() {
        val banner = AppLovinBanner()
        slot(banner, "banner-unit")
        assertTrue(WCommercialSDK.isShortDevice(activity)) // Robolectric's default screen, 320 x 470 dp
        // With true on a short screen, no banner view is created and no callback is made, not even
        // a failure.
        tap { WCommercialSDK.showBannerAd(true) }
        assertEquals(emptyList<String>(), calls)
        assertNull(banner.adView)
        tap { WCommercialSDK.showBannerAd() }
        assertEquals(listOf("onBannerShow"), calls)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, (banner.container!!.layoutParams as FrameLayout.LayoutParams).gravity)
    }

    @Test
    fun rewardedFinishedOnlyWhenRewardedAndFailedDisplay() {
        val loader = RewardedAdController()
        val slot = slot(loader, "reward-unit")
        slot.showCallback = RewardVideoCallback() // as RewardShowHandler sets it when the ad goes on screen
        // Calls the MAX listener directly, as the network would, so close and reward events can be
        // ordered without showing an ad.
        val max = AdListener(loader)
        val ad = MaxAd("reward-unit", MaxAdFormat.REWARDED, null)
        max.onAdHidden(ad) // closed before the reward
        max.onUserRewarded(ad, MaxReward("", 0))
        max.onAdHidden(ad) // watched to the end
        max.onAdHidden(ad) // the next one closed early: the reward is not kept
        // The next display fails with MAX error -23. The failure message joins the unit id, the
        // error code and the error text as the SDK formats them.
        MaxAd.nextDisplayError = MaxError(-23, "display failed")
        tap { WCommercialSDK.showRewardAd() }
        assertEquals(
            listOf("onRewardVideoClose", "onRewardVideoFinish", "onRewardVideoClose", "onRewardVideoShowFail(reward-unit-23display failed0）)"),
            calls
        )
    }
}
