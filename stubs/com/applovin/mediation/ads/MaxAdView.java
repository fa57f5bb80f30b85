// Stand-in for AppLovin MAX (not served here): a banner, a real View; it is displayed when it reaches the window.
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.sdk.AppLovinSdk;

/**
 * A banner view that makes one ad on each loadAd call and displays it once the view is attached.
 * It never refreshes on its own, unlike MAX banners, which reload on a timer until auto-refresh is
 * stopped. AppLovinSdk.getInstance must be called before construction.
 */
public class MaxAdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;
    private MaxAd displayedAd;
    private boolean destroyed;

    public MaxAdView(String adUnitId) {
        super(AppLovinSdk.requireContext());
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        mainHandler.post(() -> {
            if (destroyed) return;
            MaxError error = MaxAd.takeNextLoadError();
            if (error != null) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.BANNER, null);
            loadedAd = ad;
            if (listener != null) listener.onAdLoaded(ad);
            if (isAttachedToWindow()) display();
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        display();
    }

    // The loaded ad is displayed once, when the view is on screen: displayed and revenue paid (or "display failed").
    private void display() {
        MaxAd ad = loadedAd;
        if (destroyed || ad == null || ad == displayedAd) return;
        displayedAd = ad;
        MaxError error = MaxAd.takeNextDisplayError();
        mainHandler.post(() -> {
            if (destroyed) return;
            if (error != null) {
                if (listener != null) listener.onAdDisplayFailed(ad, error);
                return;
            }
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }

    public void destroy() {
        destroyed = true;
        loadedAd = null;
        listener = null;
        revenueListener = null;
    }
}
