/*
 * Formats the current local date and time with one DateTimeFormatter, created once and shared by
 * every call.
 */
package app.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import strings.StringDecryptor

object TimeUtils {
    val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(StringDecryptor.decrypt("", ""))

    @JvmStatic
    fun getCurrentTime(): String {
        val now = LocalDateTime.now()
        return now.format(formatter)
    }
}
