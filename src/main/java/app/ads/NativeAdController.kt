/*
 * Shows a native ad inside a FrameLayout container placed over the current activity's content
 * view, and refreshes it on a timer. load builds a fresh MaxNativeAdLoader that fills pendingAd
 * through NativeListener. show moves pendingAd into currentAd, sizes the container from screen
 * metrics and starts the refresh timer. Each timer tick reloads while AdController.nativeShowing
 * holds. refreshTask is shared by scheduleRefresh, cancelRefresh and the lifecycle callbacks:
 * onPause stops its job and onStart restarts it, so refreshing only runs while the owner is
 * started.
 */
package app.ads

import ads.purchase.NetworkUtils
import ad.core.AdController
import ad.core.AdsSdkHub
import ad.report.AdEventReporter
import ad.report.AdState
import ad.report.BoolAdState
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.util.DebugLog
import app.util.DelayedAction
import app.util.PeriodicLoop
import app.util.ScreenUtils
import com.applovin.mediation.MaxAd
import com.applovin.mediation.nativeAds.MaxNativeAdLoader
import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.example.ad_lib.R
import com.example.ad_lib.sdk.enums.AdErrorCode
import com.unity3d.ads.core.extensions.removeViewFromParent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.StringDecryptor
import java.util.UUID

class NativeAdController : BoolAdState(), DefaultLifecycleObserver {

    var container: FrameLayout? = null
    var nativeAdLoader: MaxNativeAdLoader? = null
    var pendingAd: MaxAd? = null
    var currentAd: MaxAd? = null
    var adView: MaxNativeAdView? = null
    var pendingShow: Boolean = false
    var refreshTask: DelayedAction? = null

    init {
        // Dispatchers.Main queues the launch, so the injection runs on the main thread after the
        // constructor returns rather than inside it.
        CoroutineScope(Dispatchers.Main).launch {
            ViewInjector(this@NativeAdController).inject()
        }
    }

    override val placement: String
        get() = StringDecryptor.decrypt("", "")

    override fun onStart(owner: LifecycleOwner) {
        // With no refreshTask nothing restarts. An active job returns early, so only one
        // PeriodicLoop runs per task.
        refreshTask?.let { task ->
            if (task.job?.isActive != true) {
                System.currentTimeMillis()
                task.job = CoroutineScope(Dispatchers.Default).launch {
                    PeriodicLoop(this, task).run()
                }
            } else {
                DebugLog.debug(
                    DebugLog.TAG,
                    StringDecryptor.decrypt("", "")
                )
                return
            }
        }
        DebugLog.debug(
            DebugLog.TAG,
            StringDecryptor.decrypt("", "")
        )
    }

    override fun onPause(owner: LifecycleOwner) {
        // The task itself is kept, so the next onStart can relaunch its loop.
        refreshTask?.let { task ->
            val job = task.job
            if (job != null && job.isActive) {
                job.cancel()
                val previous = task.startTime
                val pauseTime = System.currentTimeMillis()
                task.startTime = System.currentTimeMillis() - pauseTime + previous
            }
        }
        DebugLog.debug(
            DebugLog.TAG,
            StringDecryptor.decrypt("", "")
        )
    }

    /**
     * This clears the view, stops refreshing and releases the shown ad through the loader.
     * onAdClosed fires only when reportClosed is true.
     */
    override fun hide(reportClosed: Boolean) {
        container?.removeAllViews()
        container?.visibility = View.GONE
        cancelRefresh()
        currentAd?.let { nativeAdLoader?.destroy(it) }
        currentAd = null
        state = AdState.IDLE
        if (reportClosed) listener?.onAdClosed(false)
    }

    override fun reload() {
        adUnitId?.let { load(it, listener) }
    }

    override fun load(unity: String, eventReporter: AdEventReporter?) {
        // The unit id and listener are stored before the LOADING check, so a call made during a
        // load still replaces what reload and later callbacks use.
        adUnitId = unity
        listener = eventReporter
        if (state == AdState.LOADING) {
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "")
            )
            return
        }
        // A pending refresh is stopped first so a timer tick cannot start a second load on top of
        // this one.
        cancelRefresh()
        startCountDownAsync()
        state = AdState.LOADING
        loadStartTime = System.currentTimeMillis()
        nativeAdLoader = MaxNativeAdLoader(unity)
        // Each revenue event is forwarded with a new random UUID. Null network, format or
        // placement values are replaced by fixed fallback strings.
        nativeAdLoader?.setRevenueListener {
            revenue = it.revenue
            eventReporter?.onAdRevenue(
                it.networkName ?: StringDecryptor.decrypt("", ""),
                revenue,
                it.format.label ?: StringDecryptor.decrypt("", ""),
                it.placement ?: StringDecryptor.decrypt("", ""),
                UUID.randomUUID().toString()
            )
            AdSdkInitializer.trackRevenue(it)
        }
        nativeAdLoader?.setNativeAdListener(NativeListener(this, eventReporter))
        nativeAdLoader?.loadAd()
        eventReporter?.trackAdRequest()
    }

    override fun show() {
        // When native showing is switched off, this returns without reporting any failure.
        if (!AdController.nativeShowing) return
        val app = AdsSdkHub.activityRef.get()
        // A missing or expired ad, a missing activity or a missing container cancels the countdown
        // and reports error 30000001 through onAdFailed.
        if (!isAvailable || app == null || container == null) {
            cancelCountDown()
            val failed = AdErrorCode.fromCode(30000001)
            listener?.onAdFailed(failed.code, 0, failed.message)
            return
        }

        // The cached activity's content view is preferred. The container is first detached,
        // because a view already attached to a parent cannot be added again.
        AdsSdkHub.cachedRef.get()?.let { cachedActivity ->
            container?.removeViewFromParent()
            cachedActivity.findViewById<FrameLayout>(android.R.id.content)
                .addView(container)
        } ?: run {
            container?.removeViewFromParent()
            app.findViewById<FrameLayout>(android.R.id.content)?.addView(container)
        }

        // Reuse an existing ad view, otherwise inflate one from the custom layout
        val nativeAdView: MaxNativeAdView? = if (adView != null) {
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "")
            )
            adView
        } else {
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "")
            )
            val nativeAdViewBinder: MaxNativeAdViewBinder = MaxNativeAdViewBinder.Builder(R.layout.wsdk_native_custom_ad_view)
                .setTitleTextViewId(R.id.title_text_view)
                .setBodyTextViewId(R.id.body_text_view)
                .setAdvertiserTextViewId(R.id.advertiser_text_view)
                .setIconImageViewId(R.id.icon_image_view)
                .setMediaContentViewGroupId(R.id.media_view_container)
                .setOptionsContentViewGroupId(R.id.options_view)
                .setStarRatingContentViewGroupId(R.id.star_rating_view)
                .setCallToActionButtonId(R.id.cta_button)
                .build()
            MaxNativeAdView(nativeAdViewBinder, AdsSdkHub.application)
        }

        // The cast expects FrameLayout params and throws if the container carries any other kind.
        val params: FrameLayout.LayoutParams = container?.layoutParams as FrameLayout.LayoutParams
        // The side padding is scaled against a 750-unit width. Example: a 1080 px screen with
        // padding 30 gives 30*1080/750 = 43 (integer division), so the width is 1037.
        params.width =
            ScreenUtils.getScreenWidth(app) - AdController.nativeLeftRightPadding * ScreenUtils.getScreenWidth(
                app
            ) / 750
        // 300 dp is rounded to pixels. At density 2.75 this gives 825.5, which truncates to 825.
        val dp300ToPx = (300 * app.resources.displayMetrics.density + 0.5f).toInt()
        params.height = dp300ToPx
        //Adjust margins
        val screenHeight = ScreenUtils.getScreenHeight(app)
        // The margin is scaled against a 1334-unit height, for example 20*2340/1334 = 35.
        // nativeLocation 0 anchors the ad to the bottom and any other value to the top.
        val bottomMargin = AdController.nativeTopBottomPadding * screenHeight / 1334
        if (AdController.nativeLocation == 0) {
            params.bottomMargin = bottomMargin
            params.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        } else {
            params.topMargin = bottomMargin
            params.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        }

        nativeAdView?.let {
            // Only a freshly inflated view gets pendingAd rendered into it; a view taken from
            // adView is added as it is.
            if (adView == null) nativeAdLoader?.render(it, pendingAd)
            container?.layoutParams = params
            container?.removeAllViews()
            container?.visibility = View.VISIBLE
            container?.addView(it)
            // The previously shown ad is destroyed before being replaced. pendingAd is cleared, so
            // isAvailable stays false until the next load fills it.
            currentAd?.let { shown -> nativeAdLoader?.destroy(shown) }
            currentAd = pendingAd
            pendingAd = null
        }

        scheduleRefresh()
    }

    override val isAvailable: Boolean
        get() = pendingAd != null && pendingAd?.nativeAd?.isExpired == false

    fun scheduleRefresh() {
        // Example: a timeout of 30 seconds gives 30000 ms. Zero or a negative value disables
        // refreshing entirely.
        val refreshTimeoutMs = NetworkUtils.timeoutSeconds * 1000L
        DebugLog.debug(
            DebugLog.TAG,
            StringDecryptor.decrypt("", "") + refreshTimeoutMs
        )
        if (refreshTimeoutMs <= 0) return
        // Any earlier task is cancelled first, so only the newest task's loop keeps running.
        cancelRefresh()
        val task = DelayedAction(refreshTimeoutMs) { onRefreshTick() }
        refreshTask = task
        if (task.job?.isActive == true) return
        System.currentTimeMillis()
        task.job = CoroutineScope(Dispatchers.Default).launch { PeriodicLoop(this, task).run() }
    }

    fun cancelRefresh() {
        // The job is cancelled and the task dropped, so a later onStart finds nothing to restart.
        refreshTask?.job?.cancel()
        refreshTask?.job = null
        refreshTask = null
    }

    private fun onRefreshTick() {
        val shouldRefresh = AdController.nativeShowing
        if (shouldRefresh) {
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "")
            )
            // pendingShow is set before reload, which goes through load with the stored unit id
            // and listener.
            pendingShow = true
            reload()
        } else {
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "")
            )
        }
    }
}
