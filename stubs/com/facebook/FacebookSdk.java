// Stand-in for the Facebook SDK (com.facebook.android:facebook-core): FacebookSdk.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static volatile boolean initialized;

    /** Called once the SDK is initialised. */
    public interface InitializeCallback {
        void onInitialized();
    }

    private FacebookSdk() {
    }

    /** Marks the SDK initialised, then calls back (on the calling thread). */
    public static synchronized void sdkInitialize(Context applicationContext, InitializeCallback callback) {
        initialized = true;
        if (callback != null) {
            callback.onInitialized();
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
