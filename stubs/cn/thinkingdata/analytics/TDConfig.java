// Stand-in for the ThinkingData analytics SDK (cn.thinkingdata:thinkingdata-android-sdk): TDConfig.
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** The settings of one project (app id + receiver URL). Its name is its app id. */
public class TDConfig {

    public enum ModeEnum {
        NORMAL
    }

    private static final Map<String, TDConfig> CONFIGS = new HashMap<>();

    private final Context context;
    private final String appId;
    private final String serverUrl;
    private TimeZone defaultTimeZone = TimeZone.getDefault();
    private ModeEnum mode = ModeEnum.NORMAL;

    private TDConfig(Context context, String appId, String serverUrl) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    /** The config of this app id, made on the first call. */
    public static synchronized TDConfig getInstance(Context context, String appId, String serverUrl) {
        TDConfig config = CONFIGS.get(appId);
        if (config == null) {
            config = new TDConfig(context, appId, serverUrl);
            CONFIGS.put(appId, config);
        }
        return config;
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.defaultTimeZone = timeZone;
    }

    public TimeZone getDefaultTimeZone() {
        return defaultTimeZone;
    }

    public ModeEnum getMode() {
        return mode;
    }

    public void setMode(ModeEnum mode) {
        this.mode = mode;
    }

    public String getName() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public Context getContext() {
        return context;
    }
}
