/*
 * Runs a single AppLovin MAX banner in a container on the activity content view. Construction adds
 * a hidden, bottom-anchored container of full width and 50 dp height. load only stores the ad unit
 * id and listener, so it must come before show, which builds the MaxAdView from that id. show
 * reattaches the container, destroys any earlier ad view and creates a new one with AdViewListener
 * and a revenue listener. It then posts the ad request through ThreadUtils. The revenue callback
 * stores revenue on the banner, and AdViewListener reads it when a click is tracked.
 */
package app.ads

import ad.core.AdsSdkHub
import ad.report.AdEventReporter
import ad.report.AdLoader
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.applovin.mediation.MaxAd
import com.applovin.mediation.ads.MaxAdView
import com.applovin.sdk.AppLovinSdkUtils
import com.unity3d.ads.core.extensions.removeViewFromParent
import app.util.DebugLog
import app.util.ThreadUtils
import java.util.UUID
import strings.StringDecryptor

class AppLovinBanner : AdLoader() {

    var container: FrameLayout? // 底部banner将添加到此容器中
    var adView: MaxAdView? = null

    /**
     * The placement string is decrypted again on every read.
     */
    override val placement: String get() {
        return StringDecryptor.decrypt("", "")
    }

    init {
        // 创建并配置广告容器
        val application = AdsSdkHub.application

        var container: FrameLayout? = null
        // With no activity the container stays null, and show then skips attaching it and creating
        // an ad view.
        val activity = AdsSdkHub.activityRef.get()

        if (activity != null) {
            container = FrameLayout(activity).apply {
                val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
                val layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    AppLovinSdkUtils.dpToPx(activity, 50)
                ).apply {
                    gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL  // 将广告容器固定在屏幕底部
                }
                this.layoutParams = layoutParams
                // The container stays GONE until AdViewListener makes it VISIBLE after a
                // successful load.
                visibility = View.GONE
                rootView?.addView(this)
            }
        }
        this.container = container
    }

    override fun reload() {
        // The local copy lets the null check smart-cast the mutable property. reload only stores
        // the id and listener again through load; it does not request an ad.
        val adUnitId = adUnitId
        if (adUnitId != null) {
            load(adUnitId, listener)
        }
    }

    override fun load(adUnitId: String, listener: AdEventReporter?) {
        this.adUnitId = adUnitId
        this.listener = listener
    }

    override fun show() {
        val activity = AdsSdkHub.activityRef.get()

        if (activity != null && container != null) {
            val cachedActivity = AdsSdkHub.cachedRef.get()
            if (cachedActivity != null) {
                cachedActivity.apply {
                    // The container is detached from its previous parent first, because Android
                    // throws if addView receives a view that already has a parent.
                    container?.removeViewFromParent()
                    val rootView = findViewById<FrameLayout>(android.R.id.content)
                    rootView.addView(container)
                }
            } else {
                container?.removeViewFromParent()

                // 获取Activity的根布局
                val rootView = activity.findViewById<FrameLayout>(android.R.id.content)
                rootView?.addView(container)
            }

            // Each show destroys the previous ad view and builds a new one from the stored
            // adUnitId.
            adView?.destroy()
            adView = MaxAdView(adUnitId)

            // 设置监听器
            this.adView?.setListener(AdViewListener(this, activity))
            this.adView?.setRevenueListener { ad ->
                reportAdLoaded(
                    this,
                    ad
                )
            }
        }


        // 加载广告
        ThreadUtils.post {
            // The request is posted even when activity or container was missing. In that case it
            // acts on any ad view left from an earlier show, or on nothing.
            loadAdView(this)
        }
    }

    override val isAvailable: Boolean get() {
        // True once show has created an ad view, whether or not an ad has loaded.
        return adView != null
    }

    companion object {
        /**
         * Stores the ad's revenue, passes the ad to AdSdkInitializer.trackRevenue and reports to
         * the listener. Null network, format label or placement fall back to decrypted strings,
         * and each call sends a new random UUID.
         */
        private fun reportAdLoaded(
            appLovinBanner: AppLovinBanner,
            ad: MaxAd
        ) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))

            // 在 onAdRevenuePaid 回调中记录收益
            appLovinBanner.revenue = ad.revenue

            // 追踪广告收益
            AdSdkInitializer.trackRevenue(ad)

            // 回调广告收益信息
            appLovinBanner.listener?.onAdRevenue(
                ad.networkName ?: StringDecryptor.decrypt(
                    "",
                    ""
                ),
                appLovinBanner.revenue,
                ad.format.label ?: StringDecryptor.decrypt("", ""),
                ad.placement ?: StringDecryptor.decrypt("", ""),
                UUID.randomUUID().toString()
            )
        }

        /**
         * The listener's request tracking runs even when adView is null and no load is made.
         */
        private fun loadAdView(appLovinBanner: AppLovinBanner) {
            // 加载广告
            appLovinBanner.adView?.loadAd()
            // 通知监听器
            appLovinBanner.listener?.trackAdRequest()
        }
    }
}
