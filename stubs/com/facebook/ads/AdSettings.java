// Stand-in for the Meta Audience Network SDK (com.facebook.android:audience-network-sdk): AdSettings.
package com.facebook.ads;

public final class AdSettings {

    private static volatile String[] dataProcessingOptions;

    private AdSettings() {
    }

    /** Stores the options (a copy). */
    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options != null ? options.clone() : null;
    }

    /** A copy of the stored options, or null while none were set. */
    public static String[] getDataProcessingOptions() {
        String[] options = dataProcessingOptions;
        return options != null ? options.clone() : null;
    }
}
