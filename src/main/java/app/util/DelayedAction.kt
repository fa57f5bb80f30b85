/*
 * Pairs a callback and offset with mutable job and start-time state.
 */
package app.util

import kotlinx.coroutines.Job

class DelayedAction(
	val offset:Long,
	val action:() -> Unit,
) {
	var job:Job? = null
	var startTime = 0L
}
