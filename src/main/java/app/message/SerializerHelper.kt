/*
 * Produces a string by passing adId and adIdHash to StringDecryptor.decrypt and returning that
 * result as is.
 */
package app.message

import kotlinx.serialization.encoding.Encoder
import strings.StringDecryptor

object SerializerHelper {
    fun decodeString(
        id: String,
        hash: String,
        encoder: Encoder,
        adId: String,
        adIdHash: String
    ): String {
        val decrypted = StringDecryptor.decrypt(adId, adIdHash)

        return decrypted
    }
}
