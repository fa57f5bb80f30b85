/*
 * Holds five strings decoded by StringDecryptor once, when the class initializes; callers read the
 * static fields directly.
 */
package ad.core;

import strings.StringDecryptor;

public final class StringConstants {
    /**
     * A decoding exception here fails class initialization, so no field or instance becomes
     * usable.
     */
    public static final String stringValue1 = StringDecryptor.decrypt(
            "", ""
    );
    public static final String stringValue2 = StringDecryptor.decrypt(
            "", ""
    );
    public static final String stringValue3 = StringDecryptor.decrypt(
            "", ""
    );
    public static final String stringValue4 = StringDecryptor.decrypt(
            "", ""
    );
    public static final String stringValue5 = StringDecryptor.decrypt(
            "", ""
    );

    // Shared instance, created after the strings above
    public static final StringConstants instance = new StringConstants();
}
