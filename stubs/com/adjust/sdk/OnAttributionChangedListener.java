// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android): the attribution-changed callback of AdjustConfig.
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
