/*
 * Lazily created singleton that writes typed values into one private SharedPreferences file. The
 * file name and the count keys are all computed once at class initialisation. The preferences
 * object is opened on first use from AdsSdkHub's current activity, falls back to the application,
 * and is then cached. put chooses the editor method by the value's runtime type and commits with
 * apply.
 */
package app.util;

import ad.core.AdsSdkHub;
import strings.StringDecryptor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.Set;

public final class SharedPrefs {
    //以下为配置文件名
    public static final String prefsName = StringDecryptor.decrypt("", "");

    // Decoded and discarded
    static {
        // These return values are dropped. The calls run once during class initialisation, in
        // textual order among the static field initialisers.
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
        StringDecryptor.decrypt("", "");
    }

    //以下为配置字段名称
    public static final String interstitialShowCountKey = StringDecryptor.decrypt("", "") + TimeUtils.getCurrentTime();
    public static final String splashShowCountKey = StringDecryptor.decrypt("", "") + TimeUtils.getCurrentTime();

    static {
        StringDecryptor.decrypt("", "");
        TimeUtils.getCurrentTime();
    }

    public static final String networkShowCountKey = StringDecryptor.decrypt("", "") + TimeUtils.getCurrentTime();
    public static final String networkClickCountKey = StringDecryptor.decrypt("", "") + TimeUtils.getCurrentTime();

    /**
     * Marking this volatile lets the double-checked locking in getInstance publish a fully built
     * object to other threads.
     */
    public static volatile SharedPrefs instance;
    private SharedPreferences preferences;

    public static SharedPrefs getInstance() {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                // This second check inside the lock stops two threads that both saw null from each
                // creating an instance.
                if (instance == null) {
                    instance = new SharedPrefs();
                }
            }
        }
        return instance;
    }

    public final void put(String key, Object value) {
        SharedPreferences preferences = this.getPreferences();
        // With no activity or application available yet, the write is dropped without any notice.
        if (preferences == null) {
            return;
        }
        Editor editor = preferences.edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (int) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (float) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set) {
            @SuppressWarnings("unchecked")
            Set<String> set = (Set<String>) value;
            editor.putStringSet(key, set);
        }
        // A null value, a Double, or any other unmatched type falls through every branch, so apply
        // commits an empty edit.
        editor.apply();
    }

    public final SharedPreferences getPreferences() {
        // The preferences are cached after the first success. While both sources are null this
        // stays null, and the lookup is retried on the next call.
        if (this.preferences == null) {
            Activity currentActivity = AdsSdkHub.activityRef.get();
            if (currentActivity != null) {
                // Either context opens the same named file, because SharedPreferences are scoped
                // to the application by name.
                this.preferences = currentActivity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            } else if (AdsSdkHub.application != null) {
                this.preferences = AdsSdkHub.application.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            }
        }
        return this.preferences;
    }

}
