// Stand-in for AppLovin MAX (not served here): the ad formats the stand-in ads report.
package com.applovin.mediation;

public enum MaxAdFormat {
    BANNER("BANNER", "Banner"),
    INTERSTITIAL("INTER", "Interstitial"),
    REWARDED("REWARDED", "Rewarded"),
    APP_OPEN("APPOPEN", "App Open"),
    NATIVE("NATIVE", "Native");

    private final String label;
    private final String displayName;

    MaxAdFormat(String label, String displayName) {
        this.label = label;
        this.displayName = displayName;
    }

    public String getLabel() {
        return label;
    }

    public String getDisplayName() {
        return displayName;
    }
}
