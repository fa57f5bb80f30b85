/*
 * Sends analytics calls to the ThinkingData SDK that AnalyticsHelper provides, and holds them in
 * an in-memory queue while that SDK is unavailable. Each tracking method first flushes the queue
 * through checkStatistCache, then sends its own payload through processUserEvent. processUserEvent
 * matches a type string to a user-property operation, and any other string becomes a named event.
 * Every caller of this object shares the one queue. Super properties and time formatting skip the
 * queue and go straight to the SDK.
 */
package com.example.ad_lib.sdk

import strings.StringDecryptor

import ad.core.EncryptedStringAppender

import app.util.AnalyticsHelper
import app.util.DebugLog

import cn.thinkingdata.analytics.TDAnalytics
import cn.thinkingdata.analytics.ThinkingAnalyticsSDK

import java.util.Date

import org.json.JSONException
import org.json.JSONObject

/**
 * @description 数数的通用类
 */
object StatisticsUtils {

    /**
     * The six user-operation type strings are decoded once, when the object is initialised;
     * processUserEvent compares each incoming type against them, and a type matching none is
     * tracked as an event name.
     */
    @JvmField
    val USER_ADD = StringDecryptor.decrypt("", "")

    @JvmField
    val USER_APPEND = StringDecryptor.decrypt("", "")

    @JvmField
    val USER_UNIQ_APPEND = StringDecryptor.decrypt("", "")

    @JvmField
    val USER_SET_ONCE = StringDecryptor.decrypt("", "")

    @JvmField
    val USER_SET = StringDecryptor.decrypt("", "")

    @JvmField
    val USER_UNSET = StringDecryptor.decrypt("", "")


    /**
     * Calls made while no SDK was available, in arrival order; each map holds the type under one
     * decoded key and the JSON string under another.
     */
    private val eventCache = arrayListOf<HashMap<String, String>>()

    private fun processUserEvent(
        analyticsSDK: ThinkingAnalyticsSDK, userType: String, jsonStr: String
    ) {
        // Malformed JSON is only printed, so that call is lost and not re-queued.
        try {
            val jsonObject = JSONObject(jsonStr)
            // Branches are tested top to bottom, so the first constant equal to userType decides
            // the operation.
            when (userType) {
                USER_SET_ONCE -> {
                    analyticsSDK.user_setOnce(jsonObject)
                }

                USER_APPEND -> {
                    analyticsSDK.user_append(jsonObject)
                }

                USER_ADD -> {
                    analyticsSDK.user_add(jsonObject)
                }

                USER_SET -> {
                    analyticsSDK.user_set(jsonObject)
                }

                USER_UNIQ_APPEND -> {
                    analyticsSDK.user_uniqAppend(jsonObject)
                }

                USER_UNSET -> {
                    // Unset is the only operation here that passes an explicit timestamp, the
                    // current time.
                    analyticsSDK.user_unset(jsonObject, Date())
                }

                //默认就是事件
                else -> {
                    analyticsSDK.track(userType, jsonObject)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * Replays cached calls before a new one, so the SDK receives them in their original order.
     */
    private fun checkStatistCache(analyticsSDK: ThinkingAnalyticsSDK) {
        val list = mutableListOf<HashMap<String, String>>()

        // Entries whose type or JSON is null or blank are skipped here and then discarded by the
        // clear below.
        eventCache.forEach {
            val userType = it[StringDecryptor.decrypt("", "")]
            val jsonStr = it[StringDecryptor.decrypt("", "")]

            if (!userType.isNullOrEmpty() && !userType.isNullOrBlank() && !jsonStr.isNullOrBlank() && !jsonStr.isNullOrEmpty()) {
                list.add(it)
            }
        }

        list.forEach {
            val userType = it[StringDecryptor.decrypt("", "")]
            val jsonStr = it[StringDecryptor.decrypt("", "")]

            if (!userType.isNullOrEmpty() && !userType.isNullOrBlank() && !jsonStr.isNullOrBlank() && !jsonStr.isNullOrEmpty()) {
                processUserEvent(analyticsSDK, userType, jsonStr)
            }
        }

        // Because the queue is cleared after the replay, a replayed entry that fails JSON parsing
        // is not retried.
        eventCache.clear()
    }

    /**
     * Stores the pair's first value as the type and its second as the JSON, under the same decoded
     * keys that checkStatistCache reads.
     */
    private fun cacheEvent(pair: Pair<String, String>) {
        val userTypePair = StringDecryptor.decrypt("", "") to pair.first
        val jsonStrPair = StringDecryptor.decrypt("", "") to pair.second

        val hashMap = hashMapOf(userTypePair, jsonStrPair)

        eventCache.add(hashMap)
    }

    fun getThinkingAnalyticsSDK(): ThinkingAnalyticsSDK? {
        return AnalyticsHelper.getSdk()
    }

    /**
     * 记录用户属性
     */
    fun trackUserProperty(jsonStr: String) {
        // Blank input is ignored completely: it is neither sent nor cached.
        if (jsonStr.isBlank()) return

        val analyticsSDK = getThinkingAnalyticsSDK()

        if (analyticsSDK != null) {
            checkStatistCache(analyticsSDK)

            processUserEvent(analyticsSDK, USER_SET_ONCE, jsonStr)
        } else {
            // Cached under the set-once type, so a later flush replays it as a set-once operation.
            cacheEvent(USER_SET_ONCE to jsonStr)
        }
    }

    /**
     * 按 userType 操作用户属性，其他类型作为事件记录
     */
    fun trackUserEvent(userType: String, jsonStr: String) {
        if (jsonStr.isBlank()) return

        val analyticsSDK = getThinkingAnalyticsSDK()

        if (analyticsSDK != null) {
            checkStatistCache(analyticsSDK)

            // Any type that matches no user-property constant is tracked as an event through
            // processUserEvent.
            processUserEvent(analyticsSDK, userType, jsonStr)

        } else {
            cacheEvent(userType to jsonStr)
        }
    }

    /**
     * 记录事件
     */
    fun trackEvent(key: String, jsonStr: String) {
        if (jsonStr.isBlank()) return

        val analyticsSDK = getThinkingAnalyticsSDK()

        if (analyticsSDK != null) {
            checkStatistCache(analyticsSDK)
            // The SDK is fetched again here; track returns nothing, so tracked is Unit whenever
            // that second fetch succeeds, and the catch also yields Unit, so the event is cached
            // only when the second fetch returns null.
            val tracked = try {
                AnalyticsHelper.getSdk()?.track(key, JSONObject(jsonStr))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            if (tracked != null) return
        }
        // SDK 不可用时先缓存事件
        cacheEvent(key to jsonStr)
    }

    /**
     * 记录不带属性的事件
     */
    fun trackEvent(key: String) {
        // Sends an empty JSON object, so the event takes the same flush-and-cache path with no
        // properties.
        val jsonStr = JSONObject().toString()
        trackEvent(key, jsonStr)
    }

    /**
     * 注册静态属性
     */
    fun setSuperProperties(jsonStr: String) {
        // Not cached: if parsing or registration throws, the properties are dropped and only a
        // debug log line built from jsonStr is written.
        try {
            val json = JSONObject(jsonStr)
            TDAnalytics.setSuperProperties(json)
        } catch (e: Exception) {
            val filedsAppend = StringBuilder()

            val errorMessage = EncryptedStringAppender.appendEncryptedToString(
                "", "", filedsAppend, jsonStr
            )

            DebugLog.debug(DebugLog.TAG, errorMessage)
        }
    }

    /**
     * 根据时间戳获取此刻时间
     */
    fun getTimeByTimeMillis(millis: Long): String {
        // With no SDK available, the result is an empty string instead of a formatted time.
        return AnalyticsHelper.getSdk()?.getTimeString(Date(millis)) ?: ""
    }

    /**
     * 根据date获取此刻时间
     */
    fun getTimeByDate(date: Date): String {
        return AnalyticsHelper.getSdk()?.getTimeString(date) ?: ""
    }
}
