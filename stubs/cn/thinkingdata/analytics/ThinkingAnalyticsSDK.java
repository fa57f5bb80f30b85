// Stand-in for the ThinkingData analytics SDK (cn.thinkingdata:thinkingdata-android-sdk): ThinkingAnalyticsSDK, one project's instance.
package cn.thinkingdata.analytics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Nothing is sent: every track and user_* call is kept in memory as a {@link Record} ({@link #getRecords}).
 * The distinct id is made on this device (a random UUID per instance).
 */
public class ThinkingAnalyticsSDK {

    private static final String TAG = "ThinkingAnalytics";

    private final TDConfig config;
    private final String distinctId = UUID.randomUUID().toString();
    private String accountId;
    private JSONObject superProperties = new JSONObject();
    private TDAnalytics.DynamicSuperPropertiesHandler dynamicSuperPropertiesHandler;
    private int autoTrackEventTypes;
    private final List<Record> records = new ArrayList<>();

    /** One call: "track" with its event name, or a user operation ("user_set", …) with a null event name. */
    public static final class Record {
        public final String type;
        public final String eventName;
        public final JSONObject properties;
        public final String time;
        public final String distinctId;
        public final String accountId;

        Record(String type, String eventName, JSONObject properties, String time, String distinctId, String accountId) {
            this.type = type;
            this.eventName = eventName;
            this.properties = properties;
            this.time = time;
            this.distinctId = distinctId;
            this.accountId = accountId;
        }
    }

    ThinkingAnalyticsSDK(TDConfig config) {
        this.config = config;
    }

    public String getDistinctId() {
        return distinctId;
    }

    /**
     * The account id lives only in this field and is lost with the instance, unlike the
     * ThinkingData SDK, which stores the login id and restores it on the next launch.
     */
    synchronized void login(String accountId) {
        this.accountId = accountId;
    }

    synchronized void setSuperProperties(JSONObject properties) {
        JSONObject merged = copy(superProperties);
        putAll(merged, properties);
        superProperties = merged;
    }

    synchronized void setDynamicSuperProperties(TDAnalytics.DynamicSuperPropertiesHandler handler) {
        this.dynamicSuperPropertiesHandler = handler;
    }

    synchronized void enableAutoTrack(int autoTrackEventTypes) {
        this.autoTrackEventTypes = autoTrackEventTypes;
    }

    public synchronized int getAutoTrackEventTypes() {
        return autoTrackEventTypes;
    }

    public synchronized String getAccountId() {
        return accountId;
    }

    /** Records the event with the super properties, then the dynamic ones, then its own (later ones win). */
    public void track(String eventName, JSONObject properties) {
        TDAnalytics.DynamicSuperPropertiesHandler handler;
        JSONObject merged;
        synchronized (this) {
            handler = dynamicSuperPropertiesHandler;
            merged = copy(superProperties);
        }
        if (handler != null) {
            putAll(merged, handler.getDynamicSuperProperties());
        }
        putAll(merged, properties);
        record("track", eventName, merged);
    }

    public void user_set(JSONObject properties) {
        record("user_set", null, copy(properties));
    }

    public void user_setOnce(JSONObject properties) {
        record("user_setOnce", null, copy(properties));
    }

    public void user_add(JSONObject properties) {
        record("user_add", null, copy(properties));
    }

    public void user_append(JSONObject properties) {
        record("user_append", null, copy(properties));
    }

    public void user_uniqAppend(JSONObject properties) {
        record("user_uniqAppend", null, copy(properties));
    }

    /** Records the unset of the properties' keys, at the given time. */
    public void user_unset(JSONObject properties, Date time) {
        recordAt("user_unset", null, copy(properties), time);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss.SSS" in the config's default time zone. */
    public String getTimeString(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(config.getDefaultTimeZone());
        return format.format(date);
    }

    public synchronized List<Record> getRecords() {
        return Collections.unmodifiableList(new ArrayList<>(records));
    }

    private void record(String type, String eventName, JSONObject properties) {
        recordAt(type, eventName, properties, new Date(System.currentTimeMillis() + TDAnalytics.timeOffsetMillis));
    }

    private void recordAt(String type, String eventName, JSONObject properties, Date time) {
        Record record;
        synchronized (this) {
            record = new Record(type, eventName, properties, getTimeString(time), distinctId, accountId);
            records.add(record);
        }
        if (TDAnalytics.logEnabled) {
            Log.d(TAG, type + (eventName != null ? " " + eventName : "") + " " + properties + " at " + record.time);
        }
    }

    private static JSONObject copy(JSONObject source) {
        JSONObject target = new JSONObject();
        putAll(target, source);
        return target;
    }

    private static void putAll(JSONObject target, JSONObject source) {
        if (source == null) {
            return;
        }
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                target.put(key, source.opt(key));
            } catch (JSONException e) {
                Log.w(TAG, "property " + key + " not kept: " + e.getMessage());
            }
        }
    }
}
