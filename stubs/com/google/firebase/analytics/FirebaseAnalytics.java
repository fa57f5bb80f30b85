// Stand-in for the Firebase Analytics SDK (com.google.firebase:firebase-analytics): FirebaseAnalytics.
package com.google.firebase.analytics;

import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Nothing is sent: every logged event is kept in memory, in the order logged ({@link #getLoggedEvents}). */
public class FirebaseAnalytics {

    private final List<Event> loggedEvents = new CopyOnWriteArrayList<>();

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(new Event(name, params != null ? new Bundle(params) : null));
    }

    public List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(loggedEvents);
    }

    public static final class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }
}
