/*
 * Plays one-shot and waveform vibrations through a Vibrator service that is fetched by a decrypted
 * service name on first use and cached in the vibrator field. Both methods return quietly when the
 * service is missing or reports no vibrator. vibratePattern also validates its arrays and
 * normalizes the repeat index before building the waveform.
 */
package app.util

import ad.core.EncryptedAppender
import android.app.Application
import android.os.VibrationEffect
import android.os.Vibrator
import strings.StringDecryptor
import kotlin.math.min

/**
 * Vibration helper for haptic feedback
 */
object VibratorHelper {

    /**
     * Shared by both methods and filled lazily by whichever runs first.
     */
    var vibrator: Vibrator? = null

    fun vibrate(context: Application,
        milliseconds: Long,
        amplitude: Int
    ) {
        if (vibrator == null) {
            vibrator = context.getSystemService(
                StringDecryptor.decrypt("", "")
            ) as Vibrator?
        }

        if (vibrator == null || !vibrator!!.hasVibrator()) {
            return
        }

        // An amplitude below 1 maps to -1, the platform default amplitude. Larger values are
        // capped at 255, so 300 becomes 255 and 128 stays 128.
        val effect: VibrationEffect = if (amplitude < 1) {
            VibrationEffect.createOneShot(milliseconds, -1)
        } else {
            val clampedAmplitude = min(255, amplitude)
            VibrationEffect.createOneShot(milliseconds, clampedAmplitude)
        }

        vibrator?.vibrate(effect)
    }

    /**
     * Vibrate with pattern
     * @param application Application context
     * @param timings Array of alternating on/off durations in milliseconds
     * @param amplitudes Array of amplitudes (0-255), must be same length as timings
     * @param repeat Index to repeat from, -1 for no repeat
     */
    fun vibratePattern(application: Application, timings: LongArray?, amplitudes: IntArray?, repeat: Int) {
        if (vibrator == null) {
            vibrator = application.getSystemService(StringDecryptor.decrypt("", "")) as Vibrator?
        }

        if (vibrator == null || !vibrator!!.hasVibrator()) {
            return
        }

        // Null or empty arrays are logged and ignored, with no vibration.
        if (timings == null || timings.isEmpty()) {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }

        if (amplitudes == null || amplitudes.isEmpty()) {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }

        // createWaveform needs equal lengths, so a mismatch is logged and dropped.
        if (timings.size != amplitudes.size) {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            return
        }

        // -1 stays -1. With 4 timings, 2 stays 2, -5 becomes -1 for no repeat, and 7 becomes 3,
        // repeating from the last segment. Both out-of-range cases are logged with the requested
        // value.
        val safeRepeat = if (repeat != -1) {
            when {
                repeat < 0 || repeat >= timings.size -> {
                    if (repeat < -1) {
                        DebugLog.error(DebugLog.TAG, EncryptedAppender.appendEncrypted("", "", StringBuilder(), repeat)
                            .append(StringDecryptor.decrypt("", "")).toString())
                        -1
                    } else {
                        DebugLog.error(DebugLog.TAG, EncryptedAppender.appendEncrypted("", "", StringBuilder(), repeat)
                            .append(StringDecryptor.decrypt("", "")).toString())
                        timings.size - 1
                    }
                }
                else -> repeat
            }
        } else {
            -1
        }

        val effect = VibrationEffect.createWaveform(timings, amplitudes, safeRepeat)
        vibrator?.vibrate(effect)
    }
}
