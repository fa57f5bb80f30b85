/*
 * Reads the activity window's size in pixels and classifies the screen as short by its
 * width-to-height ratio. Both size getters branch on API level, and isShortScreen builds on them.
 */
package app.util

import ad.core.EncryptedAppender
import android.app.Activity
import android.content.res.Configuration
import android.os.Build
import strings.StringDecryptor

object ScreenUtils {

    fun getScreenHeight(activity: Activity): Int {
        // From API 30 the size comes from the current window metrics bounds; older releases use
        // the deprecated Display size.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.height()
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.height
        }
    }

    fun getScreenWidth(activity: Activity): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.windowManager.currentWindowMetrics.bounds.width()
        } else {
            @Suppress("DEPRECATION")
            activity.windowManager.defaultDisplay.width
        }
    }

    /**
     * 宽高比（宽/高）大于 0.5622 时返回 true；
     * activity 为空或宽高为 0 时也返回 true。
     */
    fun isShortScreen(activity: Activity?): Boolean {
        // An unknown size (no activity or a zero dimension) counts as short.
        if (activity == null) return true

        val w = getScreenWidth(activity)
        val h = getScreenHeight(activity)
        if (w == 0 || h == 0) return true

        // Example: 1080x1920 gives 0.5625, above the threshold, so true; 1080x2340 gives about
        // 0.4615, so false. In landscape the ratio exceeds 1, so the result is true.
        val aspectRatio = w.toFloat() / h.toFloat()
        // Orientation only goes into the log message; it does not affect the result.
        val isPortrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        val sb = StringBuilder()
        sb.append(StringDecryptor.decrypt("", "")).append(isPortrait)
        val message = EncryptedAppender.appendEncrypted("", "", EncryptedAppender.appendEncrypted("", "", sb, w), h)
            .append(StringDecryptor.decrypt("", "")).append(aspectRatio).toString()

        DebugLog.debug(DebugLog.TAG, message)

        val threshold = 0.5622
        return aspectRatio > threshold
    }
}
