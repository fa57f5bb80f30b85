/*
 * Encrypts strings with a symmetric cipher and returns Base64 text, and computes a lowercase hex
 * digest of a string. The transformation, key, IV and key algorithm are resolved through
 * StringDecryptor once, when the object is first used, while the digest algorithm name is resolved
 * on every digestHex call. The key and IV are used as their UTF-8 bytes, so those byte lengths
 * must suit the chosen cipher.
 */
package billing

import android.util.Base64
import strings.StringDecryptor
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {

    val KEY = StringDecryptor.decrypt("", "")

    val IV = StringDecryptor.decrypt("", "")

    val ALGORITHM = StringDecryptor.decrypt("", "")
    val KEY_ALGORITHM = StringDecryptor.decrypt("", "")

    /**
     * 加密
     * @param value 明文字符串
     * @return Base64 编码的密文
     */
    fun encrypt(value: String): String {
        val cipher = Cipher.getInstance(ALGORITHM)
        // Non-ASCII characters in KEY add more than one byte each, and cipher.init throws if the
        // resulting length is not one the algorithm accepts.
        val secretKey = SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), KEY_ALGORITHM)
        val ivSpec = IvParameterSpec(IV.toByteArray(Charsets.UTF_8))
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec)
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        // NO_WRAP keeps the whole ciphertext on one line with no line breaks.
        return Base64.encodeToString(encrypted, Base64.NO_WRAP)
    }

    /**
     * 计算哈希摘要
     * @param input 输入字符串
     * @return 小写十六进制摘要
     */
    fun digestHex(input: String): String {
        val md = MessageDigest.getInstance(StringDecryptor.decrypt("", ""))
        md.update(input.toByteArray(Charsets.UTF_8))
        val bytes = md.digest()
        val sb = StringBuffer()
        for (i in bytes.indices) {
            // Masking with 0xFF maps negative bytes into 0..255, so byte -1 gives "ff", not a
            // sign-extended value; byte 10 gives "a", which the check below pads to "0a".
            val hex = Integer.toHexString(bytes[i].toInt() and 0xFF)
            if (hex.length == 1) {
                sb.append('0')
            }
            sb.append(hex)
        }
        return sb.toString()
    }
}
