// Stand-in for AppLovin MAX (not served here): what the full-screen stand-in ads share (load, show, callbacks).
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {

    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    // Loads for this ad unit id; the listener hears "loaded" (or "load failed" when a test arranged it) on the main thread.
    public void loadAd() {
        mainHandler.post(() -> {
            MaxError error = MaxAd.takeNextLoadError();
            if (error != null) {
                loadedAd = null;
                if (listener != null) listener.onAdLoadFailed(adUnitId, error);
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, format, null);
            loadedAd = ad;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    // Shows the loaded ad once: displayed, revenue paid, (rewarded), hidden; or "display failed" when a test arranged it.
    void show() {
        MaxAd ad = loadedAd;
        if (ad == null) return;
        loadedAd = null;
        MaxError error = MaxAd.takeNextDisplayError();
        if (error != null) {
            mainHandler.post(() -> {
                if (listener != null) listener.onAdDisplayFailed(ad, error);
            });
            return;
        }
        mainHandler.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
        });
        mainHandler.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        onShown(ad);
        mainHandler.post(() -> {
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    void onShown(MaxAd ad) {
    }
}
