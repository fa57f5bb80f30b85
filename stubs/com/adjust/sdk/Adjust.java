// Stand-in for the Adjust SDK (com.adjust.sdk:adjust-android): Adjust, the SDK's entry point.
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Nothing is sent: what is tracked is kept in memory ({@link #getTrackedEvents}, {@link #getTrackedAdRevenues},
 * {@link #getGlobalPartnerParameters}, {@link #getGlobalCallbackParameters}). There is no attribution server, so the
 * attribution is empty (all fields null) and the adid is made on this device by {@link #initSdk} (one per process).
 * Callbacks run on the main thread.
 */
public final class Adjust {

    private static final String TAG = "Adjust";

    private static AdjustConfig config;
    private static String adid;
    private static final AdjustAttribution ATTRIBUTION = new AdjustAttribution();
    private static final List<OnAdidReadListener> PENDING_ADID_LISTENERS = new ArrayList<>();
    private static final List<AdjustEvent> TRACKED_EVENTS = new ArrayList<>();
    private static final List<AdjustAdRevenue> TRACKED_AD_REVENUES = new ArrayList<>();
    private static final Map<String, String> GLOBAL_PARTNER_PARAMETERS = new LinkedHashMap<>();
    private static final Map<String, String> GLOBAL_CALLBACK_PARAMETERS = new LinkedHashMap<>();

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        List<OnAdidReadListener> waiting;
        String id;
        synchronized (Adjust.class) {
            if (config != null) {
                return;
            }
            config = adjustConfig;
            adid = UUID.randomUUID().toString().replace("-", "");
            id = adid;
            waiting = new ArrayList<>(PENDING_ADID_LISTENERS);
            PENDING_ADID_LISTENERS.clear();
        }
        log("initSdk appToken=" + adjustConfig.getAppToken() + " environment=" + adjustConfig.getEnvironment());
        for (OnAdidReadListener listener : waiting) {
            onMainThread(() -> listener.onAdidRead(id));
        }
    }

    public static synchronized void trackEvent(AdjustEvent event) {
        TRACKED_EVENTS.add(event);
        log("trackEvent " + event.getEventToken());
    }

    public static synchronized void trackAdRevenue(AdjustAdRevenue adRevenue) {
        TRACKED_AD_REVENUES.add(adRevenue);
        log("trackAdRevenue " + adRevenue.getSource() + " " + adRevenue.getRevenue() + " " + adRevenue.getCurrency());
    }

    /**
     * Takes any key and value, null or empty included, and a repeated key simply replaces the old
     * value; the real SDK refuses an invalid key or value with a logged error.
     */
    public static synchronized void addGlobalPartnerParameter(String key, String value) {
        GLOBAL_PARTNER_PARAMETERS.put(key, value);
    }

    public static synchronized void addGlobalCallbackParameter(String key, String value) {
        GLOBAL_CALLBACK_PARAMETERS.put(key, value);
    }

    /** Calls back with the adid once {@link #initSdk} has made it. */
    public static void getAdid(OnAdidReadListener listener) {
        String id;
        synchronized (Adjust.class) {
            if (adid == null) {
                PENDING_ADID_LISTENERS.add(listener);
                return;
            }
            id = adid;
        }
        onMainThread(() -> listener.onAdidRead(id));
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        onMainThread(() -> listener.onAttributionRead(ATTRIBUTION));
    }

    public static synchronized AdjustConfig getConfig() {
        return config;
    }

    public static synchronized List<AdjustEvent> getTrackedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(TRACKED_EVENTS));
    }

    public static synchronized List<AdjustAdRevenue> getTrackedAdRevenues() {
        return Collections.unmodifiableList(new ArrayList<>(TRACKED_AD_REVENUES));
    }

    public static synchronized Map<String, String> getGlobalPartnerParameters() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(GLOBAL_PARTNER_PARAMETERS));
    }

    public static synchronized Map<String, String> getGlobalCallbackParameters() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(GLOBAL_CALLBACK_PARAMETERS));
    }

    private static void onMainThread(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /**
     * Writes only when the config's level is VERBOSE, so a config with no level set stays silent;
     * the real SDK defaults to INFO and logs at every level from the one set upward.
     */
    private static void log(String message) {
        AdjustConfig current = config;
        if (current != null && current.getLogLevel() == LogLevel.VERBOSE) {
            Log.v(TAG, message);
        }
    }
}
