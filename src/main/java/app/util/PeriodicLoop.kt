package app.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class PeriodicLoop(
    private val scope: CoroutineScope,
    private val time_span: DelayedAction,
) {
    // Waits for the interval minus the last action's run time, then runs the action, while the scope is active.
    suspend fun run() {
        var delayed = false
        while (true) {
            if (!delayed) {
                if (scope.isActive)
                    delay(time_span.offset - time_span.startTime)
                else
                    return
                delayed = true
            } else {
                (System.currentTimeMillis()).let { start ->
                    time_span.action.invoke()
                    delayed = false
                    time_span.startTime = System.currentTimeMillis() - start
                }
            }
        }
    }
}
