// Stand-in for the Firebase SDK (com.google.firebase:firebase-common): FirebaseApp, the default app of this process.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Makes the default app from the context once; later calls return the same app. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            defaultApp = new FirebaseApp(context.getApplicationContext());
        }
        return defaultApp;
    }

    /** The default app, or null while {@link #initializeApp} has not run. */
    public static synchronized FirebaseApp getDefaultApp() {
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
