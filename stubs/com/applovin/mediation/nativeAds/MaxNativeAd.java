// Stand-in for AppLovin MAX (not served here): the content of a loaded native ad.
package com.applovin.mediation.nativeAds;

public class MaxNativeAd {

    private final String title;
    private final String advertiser;
    private boolean expired;

    MaxNativeAd(String title, String advertiser) {
        this.title = title;
        this.advertiser = advertiser;
    }

    public String getTitle() {
        return title;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    // A destroyed native ad can no longer be shown.
    public boolean isExpired() {
        return expired;
    }

    void expire() {
        expired = true;
    }
}
