// Stand-in for the Facebook SDK (com.facebook.android:facebook-core): AppEventsLogger.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Nothing is sent: each logger keeps its events in memory ({@link #getLoggedEvents}). */
public class AppEventsLogger {

    private static volatile Application activatedApplication;

    private final Context context;
    private final List<Event> loggedEvents = new CopyOnWriteArrayList<>();

    private AppEventsLogger(Context context) {
        this.context = context;
    }

    /** Marks the app as activated (the app was opened). */
    public static void activateApp(Application application) {
        activatedApplication = application;
    }

    /** The application given to {@link #activateApp}, or null. */
    public static Application getActivatedApplication() {
        return activatedApplication;
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, double valueToSum, Bundle parameters) {
        loggedEvents.add(new Event(eventName, valueToSum, parameters != null ? new Bundle(parameters) : null));
    }

    public List<Event> getLoggedEvents() {
        return Collections.unmodifiableList(loggedEvents);
    }

    public Context getContext() {
        return context;
    }

    public static final class Event {
        public final String name;
        public final double valueToSum;
        public final Bundle parameters;

        Event(String name, double valueToSum, Bundle parameters) {
            this.name = name;
            this.valueToSum = valueToSum;
            this.parameters = parameters;
        }
    }
}
