package ad.core;

import strings.StringDecryptor;

public abstract class EncryptedAppender {
    // Appends the decrypted string and then the number to the builder
    public static StringBuilder appendEncrypted(String encryptedPart, String encryptedKey, StringBuilder ps, int suffixInt) {
        return ps.append(StringDecryptor.decrypt(encryptedPart, encryptedKey)).append(suffixInt);
    }
}
