package app.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import strings.Strings

object TimeUtils {
    val formatter: DateTimeFormatter =
        DateTimeFormatter.ofPattern(Strings.decrypt("", ""))

    fun getCurrentTime(): String {
        val now = LocalDateTime.now()
        return now.format(formatter)
    }
}
