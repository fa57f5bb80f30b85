/*
 * Keeps one lazily built default Gson shared by all callers and serialises objects with it.
 */
package app.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public abstract class JsonUtils {
    public static Gson gson;

    public static synchronized Gson getGson() {
        Gson result;
        // Both the method modifier and this block lock the class, so two threads can never each
        // build a Gson.
        synchronized (JsonUtils.class) {
            if (gson == null) {
                gson = new GsonBuilder().create();
            }
            result = gson;
        }
        return result;
    }

    public static String toJson(Object src) {
        String result = null;
        try {
            return getGson().toJson(src);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return result;
        }
    }
}
