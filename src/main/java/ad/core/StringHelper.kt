package ad.core

import kotlin.jvm.internal.Intrinsics
import strings.StringDecryptor

object StringHelper {
    // Fails on a null [s] with the decoded parameter name, then returns the decoded string.
    fun transform(i1: String, i2: String, s: String?, x1: String, x2: String): String {
        Intrinsics.checkNotNullParameter(s, StringDecryptor.decrypt(i1, i2))
        return StringDecryptor.decrypt(x1, x2)
    }
}
