// Stand-in for AppLovin MAX (not served here): the SDK object, its settings and its start.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class AppLovinSdk {

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;

    private final Context context;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk(Context context) {
        this.context = context;
    }

    // One SDK object per application.
    public static synchronized AppLovinSdk getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new AppLovinSdk(appContext);
        }
        return instance;
    }

    // The application of the last getInstance call; MaxAdView is made in it.
    public static synchronized Context requireContext() {
        if (instance == null) {
            throw new IllegalStateException("AppLovinSdk.getInstance(context) was never called");
        }
        return instance.context;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    // No network here: the start has nothing to fetch; it calls back on the main thread with what it was given.
    public void initialize(AppLovinSdkInitializationConfiguration initConfig, SdkInitializationListener listener) {
        AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(initConfig);
        new Handler(Looper.getMainLooper()).post(() -> listener.onSdkInitialized(configuration));
    }

    // There is no mediation here to debug: shows nothing.
    public void showMediationDebugger() {
    }
}
