package ad.core

import kotlin.jvm.internal.Intrinsics
import strings.StringDecryptor

object StringHelper {
    // Fails on a null [value] with the decoded parameter name, then returns the decoded string.
    fun transform(encryptedName: String, nameKey: String, value: String?, encryptedText: String, textKey: String): String {
        Intrinsics.checkNotNullParameter(value, StringDecryptor.decrypt(encryptedName, nameKey))
        return StringDecryptor.decrypt(encryptedText, textKey)
    }
}
