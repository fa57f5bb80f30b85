// Stand-in for AppLovin MAX (not served here): a loaded ad, and the one test control for all stand-in ads.
package com.applovin.mediation;

import com.applovin.mediation.nativeAds.MaxNativeAd;

public class MaxAd {

    // No ad network is reachable here: the stand-in serves the ad itself, and no network bids (revenue 0).
    public static final String NETWORK_NAME = "Stand-in (no network)";

    // Test control: a test sets an error here to make the next load (or the next display) of any stand-in ad
    // fail with it; it is used once, then cleared.
    public static MaxError nextLoadError;
    public static MaxError nextDisplayError;

    public static MaxError takeNextLoadError() {
        MaxError error = nextLoadError;
        nextLoadError = null;
        return error;
    }

    public static MaxError takeNextDisplayError() {
        MaxError error = nextDisplayError;
        nextDisplayError = null;
        return error;
    }

    private final String adUnitId;
    private final MaxAdFormat format;
    private final MaxNativeAd nativeAd;

    public MaxAd(String adUnitId, MaxAdFormat format, MaxNativeAd nativeAd) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.nativeAd = nativeAd;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public MaxAdFormat getFormat() {
        return format;
    }

    public String getNetworkName() {
        return NETWORK_NAME;
    }

    public double getRevenue() {
        return 0.0;
    }

    // The project shows its ads without a placement name.
    public String getPlacement() {
        return null;
    }

    public MaxNativeAd getNativeAd() {
        return nativeAd;
    }
}
