/*
 * Base64-decodes both arguments with flags 0 and passes the two byte arrays to one shared
 * StringFogImpl, which returns the string.
 */
package strings;

import com.github.megatronking.stringfog.Base64;
import com.github.megatronking.stringfog.xor.StringFogImpl;

public abstract class StringDecryptor {
    /**
     * One instance serves every call.
     */
    public static final StringFogImpl decryptor = new StringFogImpl();

    public static String decrypt(String target, String other) {
        byte[] targetBytes = Base64.decode(target, 0);
        byte[] otherBytes = Base64.decode(other, 0);
        return decryptor.decrypt(targetBytes, otherBytes);
    }
}
