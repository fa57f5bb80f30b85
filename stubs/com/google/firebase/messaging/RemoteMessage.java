// Stand-in for the Firebase Cloud Messaging SDK (com.google.firebase:firebase-messaging): RemoteMessage.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** A push message: its sender, its data pairs and its notification part (title, body), if it has one. */
public class RemoteMessage {

    /** Keys of the intent extras that {@link FirebaseMessagingService} reads; every other string extra is data. */
    public static final String KEY_FROM = "from";
    public static final String KEY_NOTIFICATION_TITLE = "notification.title";
    public static final String KEY_NOTIFICATION_BODY = "notification.body";

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = Collections.unmodifiableMap(new HashMap<>(data));
        this.notification = notification;
    }

    /** Reads a message from intent extras (see the KEY_ constants); it has a notification if a title or body is given. */
    public RemoteMessage(Bundle extras) {
        this(extras.getString(KEY_FROM), dataOf(extras),
                extras.containsKey(KEY_NOTIFICATION_TITLE) || extras.containsKey(KEY_NOTIFICATION_BODY)
                        ? new Notification(extras.getString(KEY_NOTIFICATION_TITLE), extras.getString(KEY_NOTIFICATION_BODY))
                        : null);
    }

    private static Map<String, String> dataOf(Bundle extras) {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !KEY_FROM.equals(key)
                    && !KEY_NOTIFICATION_TITLE.equals(key) && !KEY_NOTIFICATION_BODY.equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
