package app.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import strings.StringDecryptor as Strings

object TimeUtils {
    val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(Strings.decrypt("", ""))

    @JvmStatic
    fun getCurrentTime(): String {
        val now = LocalDateTime.now()
        return now.format(formatter)
    }
}
