/*
 * Holds five string constants produced by decryption when the class first initialises, plus one
 * shared instance.
 */
package constants;

import strings.StringDecryptor;

public final class Strings {
    public static final String key1 = StringDecryptor.decrypt("", "");
    public static final String key2 = StringDecryptor.decrypt("", "");
    public static final String key3 = StringDecryptor.decrypt("", "");
    public static final String key4 = StringDecryptor.decrypt("", "");
    public static final String key5 = StringDecryptor.decrypt("", "");

    /**
     * This is created after the five keys are set, because static fields initialise in textual
     * order.
     */
    public static final Strings instance = new Strings();
}
