// Stand-in for the ThinkingData analytics SDK (cn.thinkingdata:thinkingdata-android-sdk): TDAnalytics, the static entry point.
package cn.thinkingdata.analytics;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static calls act on the instance of the first config given to {@link #init}; before that they do nothing
 * (time calibration and the log switch hold for every instance, before and after init).
 */
public final class TDAnalytics {

    /** The instances, by config name. */
    public static final Map<String, ThinkingAnalyticsSDK> sInstances = new ConcurrentHashMap<>();

    private static volatile ThinkingAnalyticsSDK defaultInstance;
    static volatile boolean logEnabled;
    /** Server time minus device time, set by {@link #calibrateTime}; added to the time of every record. */
    static volatile long timeOffsetMillis;

    /** Supplies properties at the moment of each tracked event. */
    public interface DynamicSuperPropertiesHandler {
        JSONObject getDynamicSuperProperties();
    }

    private TDAnalytics() {
    }

    public static synchronized void init(TDConfig config) {
        ThinkingAnalyticsSDK instance = sInstances.get(config.getName());
        if (instance == null) {
            instance = new ThinkingAnalyticsSDK(config);
            sInstances.put(config.getName(), instance);
        }
        if (defaultInstance == null) {
            defaultInstance = instance;
        }
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    /** Takes the given server time as now. */
    public static void calibrateTime(long timestamp) {
        timeOffsetMillis = timestamp - System.currentTimeMillis();
    }

    public static String getDistinctId() {
        ThinkingAnalyticsSDK instance = defaultInstance;
        return instance != null ? instance.getDistinctId() : null;
    }

    public static void login(String accountId) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) {
            instance.login(accountId);
        }
    }

    public static void setSuperProperties(JSONObject properties) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) {
            instance.setSuperProperties(properties);
        }
    }

    public static void setDynamicSuperProperties(DynamicSuperPropertiesHandler handler) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) {
            instance.setDynamicSuperProperties(handler);
        }
    }

    public static void enableAutoTrack(int autoTrackEventTypes) {
        ThinkingAnalyticsSDK instance = defaultInstance;
        if (instance != null) {
            instance.enableAutoTrack(autoTrackEventTypes);
        }
    }
}
