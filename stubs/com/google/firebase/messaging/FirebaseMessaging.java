// Stand-in for the Firebase Cloud Messaging SDK (com.google.firebase:firebase-messaging): FirebaseMessaging.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.List;
import java.util.UUID;

/**
 * There is no messaging server here: the registration token is made on this device (a random UUID, one per process).
 * When it is made, it is handed to the app's messaging service ({@link FirebaseMessagingService#onNewToken}).
 */
public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** A task completed with this process's token; its listeners run on the main thread. */
    public Task<String> getToken() {
        String current;
        boolean made = false;
        synchronized (this) {
            if (token == null) {
                token = UUID.randomUUID().toString();
                made = true;
            }
            current = token;
        }
        if (made) {
            handNewTokenToService(current);
        }
        return Tasks.forResult(current);
    }

    private static void handNewTokenToService(String token) {
        FirebaseApp app = FirebaseApp.getDefaultApp();
        if (app == null) {
            return;
        }
        Context context = app.getApplicationContext();
        Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        if (services == null || services.isEmpty()) {
            return;
        }
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .setClassName(context, services.get(0).serviceInfo.name)
                .putExtra(FirebaseMessagingService.EXTRA_TOKEN, token);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            // the app is in the background, where Android refuses to start services: the token is still returned
        }
    }
}
