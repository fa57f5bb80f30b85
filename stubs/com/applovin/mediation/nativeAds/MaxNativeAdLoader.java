// Stand-in for AppLovin MAX (not served here): loads native ads for one ad unit id and renders them into views.
package com.applovin.mediation.nativeAds;

import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

public class MaxNativeAdLoader {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxNativeAdListener nativeAdListener;
    private MaxAdRevenueListener revenueListener;

    public MaxNativeAdLoader(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setNativeAdListener(MaxNativeAdListener listener) {
        this.nativeAdListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    // Loads one ad for this unit: its title is the ad unit id and its advertiser the (absent) network; no view is
    // made here (the caller renders it into its own view).
    public void loadAd() {
        mainHandler.post(() -> {
            MaxError error = MaxAd.takeNextLoadError();
            if (error != null) {
                if (nativeAdListener != null) nativeAdListener.onNativeAdLoadFailed(adUnitId, error);
                return;
            }
            MaxAd ad = new MaxAd(adUnitId, MaxAdFormat.NATIVE, new MaxNativeAd(adUnitId, MaxAd.NETWORK_NAME));
            if (nativeAdListener != null) nativeAdListener.onNativeAdLoaded(null, ad);
        });
    }

    // Binds the ad's fields into the view's bound views; the rendered ad is an impression: its revenue is paid.
    public boolean render(MaxNativeAdView view, MaxAd ad) {
        MaxNativeAd nativeAd = ad == null ? null : ad.getNativeAd();
        if (view == null || nativeAd == null || nativeAd.isExpired()) return false;
        if (view.titleTextView != null) view.titleTextView.setText(nativeAd.getTitle());
        if (view.advertiserTextView != null) view.advertiserTextView.setText(nativeAd.getAdvertiser());
        mainHandler.post(() -> {
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
        return true;
    }

    public void destroy(MaxAd ad) {
        if (ad != null && ad.getNativeAd() != null) ad.getNativeAd().expire();
    }
}
