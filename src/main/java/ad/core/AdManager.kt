/*
 * Keeps a per-type cache of ad slots, fills it from the configurations in AdController, and picks
 * one slot to show when a caller asks for a type. loadAdConfigs must run first: it creates a slot
 * for each config whose platform is ready, attaches a loader chosen by config type and starts
 * loading, while the loop in init resets stale loaded slots. requestAd keeps the loaded slots, may
 * hold back one tag by a stored click rate, sorts the rest with AdValueComparator and gives the
 * first to the callback; otherwise it sets waiters on the slots and starts a timeout check.
 */
package ad.core

import ad.report.AdSlot
import ads.purchase.NetworkUtils
import app.util.DebugLog
import app.util.SharedPrefs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import strings.StringDecryptor
import java.util.Locale

object AdManager {

    /**
     * Keyed by config type; duplicates are kept out of each list by contains, which relies on
     * AdSlot equality.
     */
    val adCache = mutableMapOf<String, MutableList<AdSlot>>()
    /**
     * Set once, so DelayedLaunchCoroutine is started at most once however often loadAdConfigs
     * runs.
     */
    var splashLaunchScheduled = false

    init {
        // Every 30 seconds, reloads loaded slots whose ad is not on screen and is older than 30 minutes.
        CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                delay(30_000)
                // Resets are skipped while paused, but the config request at the end of the loop
                // still runs on every tick.
                if (!ConsentLifecycleObserver.paused) {
                    for (slots in adCache.values) {
                        for (slot in slots) {
                            if ((slot.adLoader?.isShowing != true) && slot.isLoaded() && System.currentTimeMillis() - slot.createdAt > 30 * 60 * 1000) {
                                // Stamping createdAt restarts the 30-minute age (1,800,000 ms), so
                                // the slot is not reset again on the next 30-second tick.
                                slot.createdAt = System.currentTimeMillis()
                                val log =
                                    "${slot.getDisplayName()}${StringDecryptor.decrypt("", "")}"
                                DebugLog.debug(DebugLog.TAG, log)
                                slot.reset()
                            }
                        }
                    }
                }
                NetworkUtils.requestConfigIfDue()
            }
        }
    }

    fun loadAdConfigs() {
        for ((key, configs) in AdController.configsByType) {
            for (config in configs) {
                val platform = AdController.adsByKey[config.business]
                // Configs with no registered platform, or whose platform is not ready, get no
                // slot; a later call can add them.
                if (platform == null || !platform.isReady) continue
                val slot = AdSlot(config)
                if (!adCache.containsKey(key)) adCache[key] = ArrayList()
                val cached = adCache[key]
                // cached cannot be null here because the list was just created; the contains check
                // stops repeated calls from adding and loading an equal slot twice.
                if (cached != null && !cached.contains(slot)) {
                    adCache[key]?.add(slot)
                    val log =
                        StringDecryptor.decrypt(
                            "",
                            ""
                        ) + config.type + '-' + config.adPosition + StringDecryptor.decrypt(
                            "",
                            ""
                        )
                    DebugLog.debug(DebugLog.TAG, log)
                    val adapter = AdController.adsByKey[slot.config.business]
                    val loader = adapter?.let {
                        // The type is matched against five decrypted constants, each selecting one
                        // adapter loader; an unmatched type leaves the slot without a loader and
                        // only logs an error.
                        when (slot.config.type) {
                            StringDecryptor.decrypt("", "") -> it.bannerLoader
                            StringDecryptor.decrypt("", "") -> it.interstitialLoader
                            StringDecryptor.decrypt("", "") -> it.appOpenLoader
                            StringDecryptor.decrypt("", "") -> it.rewardedLoader
                            StringDecryptor.decrypt("", "") -> it.nativeLoader
                            else -> null
                        }
                    }
                    // Stored before loading starts so the reload loop and requestAd can read
                    // isShowing and bidPrice from it.
                    slot.adLoader = loader
                    if (loader == null) {
                        DebugLog.error(
                            DebugLog.TAG,
                            "${StringDecryptor.decrypt("", "")}${slot.config}"
                        )
                    } else {
                        loader.load(slot.config.adPosition, slot.listener)
                    }
                }
                // Checked for every ready config, including ones already cached.
                if (!splashLaunchScheduled && StringDecryptor.decrypt(
                        "",
                        ""
                    ) == config.type
                ) {
                    splashLaunchScheduled = true
                    CoroutineScope(Dispatchers.Main).launch { DelayedLaunchCoroutine() }
                }
            }
        }
    }

    /**
     * Only unloaded slots of the given type are reset; loaded ones keep their ad.
     */
    fun refreshCachedAds(type: String) {
        for ((key, slots) in adCache) {
            if (key == type) {
                for (slot in slots) {
                    if (!slot.isLoaded()) slot.reset()
                }
            }
        }
    }

    fun requestAd(
        type: String,
        timeout: Int,
        callback: (AdSlot?) -> Boolean,
        strict: Boolean
    ) {
        val slots = adCache[type]
        val config = NetworkUtils.defaultList
        // defaultList is used only with exactly three entries (enabled flag where 1 means on, show
        // threshold, click-rate percent); otherwise the gate is off with defaults 2 and 100.
        val priorityEnabled = if (config.size == 3) config[0] == 1 else false
        val priorityThreshold = if (config.size == 3) config[1] else 2
        val clickRateThreshold = if (config.size == 3) config[2] else 100

        val showCount = SharedPrefs.getInstance().preferences?.getInt(SharedPrefs.networkShowCountKey, 0) ?: 0
        val requestLog = StringDecryptor.decrypt("", "") + showCount +
                StringDecryptor.decrypt("", "") + priorityThreshold
        DebugLog.debug(DebugLog.TAG, requestLog)

        var requestAllowed = true
        // The gate applies to one decrypted type once stored shows exceed priorityThreshold; for
        // example 10 shows and 3 clicks give a rate of 30, allowed at threshold 100 but blocked at
        // 25.
        if (priorityEnabled && StringDecryptor.decrypt(
                "",
                ""
            ) == type && showCount > priorityThreshold
        ) {
            val clickCount = SharedPrefs.getInstance().preferences?.getInt(SharedPrefs.networkClickCountKey, 0) ?: 0
            val clickRate = if (showCount == 0) 0f else clickCount.toFloat() / showCount * 100
            requestAllowed = clickRate < clickRateThreshold

            val clickRateLog =
                StringDecryptor.decrypt("", "") + showCount +
                        StringDecryptor.decrypt("", "") + priorityThreshold +
                        StringDecryptor.decrypt(
                            "",
                            ""
                        ) + clickRate + StringDecryptor.decrypt("", "") + clickRateThreshold +
                        StringDecryptor.decrypt("", "") + requestAllowed
            DebugLog.debug(DebugLog.TAG, clickRateLog)
        } else {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        }

        val availableSlots = ArrayList<AdSlot>()
        slots?.forEach { slot ->
            if (slot.isLoaded()) {
                // When requestAllowed is false, only loaded slots whose lowercased tag equals the
                // decrypted constant are dropped.
                if (StringDecryptor.decrypt(
                        "",
                        ""
                    ) != slot.tag.lowercase(Locale.ROOT) || requestAllowed
                ) {
                    availableSlots.add(slot)
                }
            }
        }

        // An empty list answers null at once; a missing list (slots null) falls through to the
        // empty-result path.
        if (slots != null && slots.isEmpty()) {
            callback(null)
            return
        }

        // Index 0 after sorting is the slot returned, so the comparator decides which ad wins.
        val sortedSlots = availableSlots.sortedWith(AdValueComparator())
        sortedSlots.forEach { slot ->
            val bidLog =
                StringDecryptor.decrypt("", "") + slot.config.adPosition + StringDecryptor.decrypt(
                    "",
                    ""
                ) + slot.adLoader?.bidPrice
            DebugLog.debug(DebugLog.TAG, bidLog)
        }

        // A non-strict request is answered null right away and waitingState records that; a strict
        // one waits for a load or the timeout.
        if (sortedSlots.isEmpty()) {
            val waitingState = Ref.BooleanRef()
            if (!strict) {
                waitingState.element = true
                callback(null)
            }
            // Shared by PendingCacheCheck and every AdPositionCallback, together with waitingState
            // and the callback.
            val preloadedSlots = LinkedHashMap<Any?, Boolean>()

            val timeoutJob = CoroutineScope(Dispatchers.Main).launch {
                PendingCacheCheck(timeout, preloadedSlots, type, callback, waitingState).run()
            }

            // Each slot of the type gets a waiter holding the timeout job and the shared state.
            slots?.forEach { slot ->
                slot.loadWaiter = AdPositionCallback(
                    waitingState,
                    preloadedSlots,
                    slot,
                    slots,
                    timeoutJob,
                    type,
                    timeout,
                    callback
                )
            }
        } else {
            callback(sortedSlots[0])
        }
    }
}
