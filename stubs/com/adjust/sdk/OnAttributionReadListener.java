// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android): the callback of Adjust.getAttribution.
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
