// Stand-in for AppLovin MAX (not served here): the "do not sell" choice, kept in the app's preferences.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinPrivacySettings {

    private static final String PREFS = "applovin_privacy_settings";
    private static final String KEY_DO_NOT_SELL = "do_not_sell";

    public static void setDoNotSell(boolean doNotSell, Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_DO_NOT_SELL, doNotSell).apply();
    }

    public static boolean isDoNotSell(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DO_NOT_SELL, false);
    }
}
