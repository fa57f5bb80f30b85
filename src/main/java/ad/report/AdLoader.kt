/*
 * Holds the shared state of one ad loader (load state, unit id, pricing, showing flag) and a
 * timeout countdown, and leaves load, reload and show to subclasses. startCountDownAsync goes
 * through ThreadUtils.post, which hands the loader to startCountDown. That method replaces any
 * running AdCountDownTimer with a new one of timeoutMillis, and cancelCountDown stops it.
 */
package ad.report

import app.util.ThreadUtils
import kotlin.math.roundToInt

/**
 * Base class for ad loaders; concrete loaders implement the provider-specific load/show.
 */
abstract class AdLoader {
    @JvmField
    var loadStartTime: Long = 0

    @JvmField
    var state: AdState = AdState.IDLE

    @JvmField
    var listener: AdEventReporter? = null

    @JvmField
    var adUnitId: String? = null

    @JvmField
    val timeoutMillis: Long = 45000

    @JvmField
    var bidPrice: Double = 0.0

    @JvmField
    var revenue: Double = 0.0

    @JvmField
    var showing: Boolean = false

    @JvmField
    var countDownTimer: AdCountDownTimer? = null

    fun setState(newState: AdState) {
        state = newState
    }

    /** Starts the timeout countdown through ThreadUtils. */
    fun startCountDownAsync() {
        ThreadUtils.post(Runnable { startCountDown(this) })
    }

    abstract fun load(adUnitId: String, reporter: AdEventReporter?)

    abstract fun reload()

    abstract val isAvailable: Boolean
    abstract val placement: String?

    /** Whether the ad is on screen now. */
    val isShowing: Boolean get() = showing

    abstract fun show()

    /** Cancels the timeout countdown. */
    fun cancelCountDown() {
        val timer = this.countDownTimer
        if (timer != null) {
            timer.cancel()
        }
    }

    companion object {
        @JvmStatic
        fun startCountDown(adLoader: AdLoader?) {
            // The !! throws on a null loader, and cancelling the old timer first leaves at most
            // one countdown per loader.
            val adCountDownTimer = adLoader!!.countDownTimer
            if (adCountDownTimer != null) {
                adCountDownTimer.cancel()
            }
            adLoader.countDownTimer = AdCountDownTimer(adLoader, adLoader.timeoutMillis)
            adLoader.countDownTimer!!.start()
        }

        @JvmStatic
        fun convertDuration(sec: Long): Int {
            if (sec < 0) {
                return 0
            }
            // Divides by 1000 and rounds to the nearest whole number, so 1499 gives 1 and 1500
            // gives 2; a negative input returns 0 above.
            return (sec / 1000.0).roundToInt()
        }
    }
}
