package ad.core;

import strings.StringDecryptor;

public abstract class EncryptedStringAppender {
    // Appends the decrypted string and the suffix, returns the builder's text
    public static String appendEncryptedToString(String encryptedPart, String encryptedKey, StringBuilder ps, String literalSuffix) {
        ps.append(StringDecryptor.decrypt(encryptedPart, encryptedKey));
        return ps.append(literalSuffix).toString();
    }
}
