/*
 * Works as a one-argument callback that marks the reporting ad position as done. Once the number
 * of recorded positions matches the position list, it cancels the waiting job and requests the ad
 * non-strictly.
 */
package ad.core

import ad.core.AdManager.adCache
import ad.core.AdManager.requestAd
import ad.report.AdSlot
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job

class AdPositionCallback(
    val doneFlag: Ref.BooleanRef,
    val results: LinkedHashMap<Any?, Boolean>,
    val adLoader: AdSlot,
    val adPositions: List<Any?>,
    val job: Job,
    val adUnitId: String,
    val requestCode: Int,
    val onComplete: (AdSlot?) -> Boolean

) : (Boolean) -> Boolean {
    override fun invoke(success: Boolean): Boolean {
        if (doneFlag.element) return true
        // Results are keyed by position, so a repeated report from the same position does not
        // raise the count.
        results[adLoader.config.adPosition] = true
        // Once every position has reported, stop waiting and request the ad.
        if (adPositions.size == results.entries.size) {
            job.cancel()
            val cache = adCache
            requestAd(adUnitId, requestCode, onComplete, strict = false)
        }
        return true
    }
}
