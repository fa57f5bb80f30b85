package ad.core;

import strings.StringDecryptor;

public abstract class EncryptedBuilderAppender {
    // Appends the decrypted string and the suffix, returns the builder
    public static StringBuilder appendEncryptedToBuilder(String encryptedPart, String encryptedKey, StringBuilder ps, String literalSuffix) {
        ps.append(StringDecryptor.decrypt(encryptedPart, encryptedKey));
        return ps.append(literalSuffix);
    }
}
