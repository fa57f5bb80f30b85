/*
 * Handles the HTTP result of the online config request and spreads its fields into shared state on
 * NetworkUtils, AnalyticsHelper and Adjust. A failed call marks the config as failed and tells the
 * waiting callback; it retries with a growing delay while fewer than three failures in a row have
 * occurred. A 200 response resets that count, calibrates analytics time from a header and stores
 * one JSON object as onlineConfig. It then reads each setting from that object, and a checkLaunch
 * is posted. Every path that returns normally ends by reporting success or failure to
 * configCallback.
 */
package ads.purchase

import ad.core.AdController
import ad.core.AdsSdkHub
import ad.core.ConsentLifecycleObserver
import ad.core.EncryptedBuilderAppender
import ad.core.EncryptedStringAppender
import ad.core.StringHelper
import android.text.TextUtils
import app.geo.IpLookupCallback
import app.geo.LocaleDialogHelper
import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.JsonUtils
import app.util.SharedPrefs
import app.util.ThreadUtils
import billing.CryptoUtils
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.example.ad_lib.sdk.bean.BMSProduceList
import com.example.ad_lib.sdk.bean.ProduceBean
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import strings.StringDecryptor

class ConfigCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + e.message)
        NetworkUtils.configLoadFailed = true
        NetworkUtils.configCallback?.onCall(false)
        StringHelper.transform("", "", StringDecryptor.decrypt("", ""), "", "")
        NetworkUtils.isRequesting = false
        // failCount counts failures in a row, and a 200 response resets it to 0. A retry is posted
        // only while the count is below 3, so the third failure in a row schedules nothing.
        NetworkUtils.failCount += 1.0
        if (NetworkUtils.failCount < 3.0) {
            // Exponential backoff, capped at 2^4 seconds
            val prog = Math.pow(2.0, Math.min(4.0, NetworkUtils.failCount)).toLong()
            val delay = TimeUnit.SECONDS.toMillis(prog)
            // The retry goes through the main-thread handler, so it runs on the main thread after
            // the delay rather than on the thread delivering this callback.
            ThreadUtils.mainHandler.postDelayed({ retry() }, delay)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // The flag is cleared before any header or body handling, so it is reset whatever the
        // response holds.
        NetworkUtils.isRequesting = false
        // A date header is parsed with a US-locale formatter in a fixed time zone and passed to
        // TDAnalytics.calibrateTime, so analytics timestamps follow server time. A missing or
        // unparsable header is only logged and does not stop config handling.
        val dateStr = response.header(StringDecryptor.decrypt("", ""))
        if (dateStr != null) {
            try {
                val sdf = SimpleDateFormat(StringDecryptor.decrypt("", ""), Locale.US)
                sdf.timeZone = TimeZone.getTimeZone(StringDecryptor.decrypt("", ""))
                sdf.parse(dateStr)?.let { date ->
                    DebugLog.debug(
                        DebugLog.TAG,
                        StringDecryptor.decrypt("", "") + date + StringDecryptor.decrypt("", "") + date.time +
                            StringDecryptor.decrypt("", "") + System.currentTimeMillis()
                    )
                    TDAnalytics.calibrateTime(date.time)
                }
            } catch (e: Exception) {
                DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", "") + e.localizedMessage)
            }
        } else {
            DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
        }

        // Only status 200 counts. Any other code marks the config as failed and closes the
        // response, and a 200 with a null body is also marked as failed.
        if (response.code == 200) {
            // Records when config last arrived, for later due checks.
            NetworkUtils.lastRequestTime = System.currentTimeMillis()
            NetworkUtils.failCount = 0.0
            val bodyBytes = response.body?.bytes()
            if (bodyBytes != null) {
                val adLoadBody = String(bodyBytes, Charsets.UTF_8)
                // A body that is not JSON, or that lacks the expected object, yields null. That
                // null is stored in onlineConfig, and the load is marked as failed.
                val dataField = try {
                    JSONObject(adLoadBody).getJSONObject(StringDecryptor.decrypt("", "")).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                NetworkUtils.onlineConfig = dataField
                if (dataField.isNullOrEmpty()) {
                    NetworkUtils.configLoadFailed = true
                    DebugLog.error(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                } else {
                    DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + NetworkUtils.onlineConfig)
                    NetworkUtils.configLoadFailed = false
                    val body = NetworkUtils.onlineConfig
                    if (!body.isNullOrEmpty()) {
                        // Each field below is read from a fresh JSONObject of the same body in its
                        // own try block, so a missing or mistyped field affects only that setting.
                        try {
                            val queryString = JSONObject(body).getString(StringDecryptor.decrypt("", ""))
                            // A blank query string leaves the previous parsedParams unchanged.
                            if (queryString.isNotBlank()) {
                                NetworkUtils.parsedParams = NetworkUtils.parseQuery(queryString)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + NetworkUtils.parsedParams)
                        try {
                            val validityField = JSONObject(body).getString(StringDecryptor.decrypt("", ""))
                            // Exactly three parts are needed, and each part that is not an integer
                            // takes its own default. For example, parts "5", "3", "abc" give [5,
                            // 3, 100]. Any other part count, or a missing field, gives [0, 2,
                            // 100].
                            val parts = validityField.split(Regex(StringDecryptor.decrypt("", "")))
                            NetworkUtils.defaultList =
                                if (3 == parts.size) {
                                    listOf(
                                        parts[0].toIntOrNull() ?: 0,
                                        parts[1].toIntOrNull() ?: 2,
                                        parts[2].toIntOrNull() ?: 100
                                    )
                                } else {
                                    listOf(0, 2, 100)
                                }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            NetworkUtils.defaultList = listOf(0, 2, 100)
                        }
                        // defaultList has three entries on every branch above, so indices 0 to 2
                        // are in range.
                        DebugLog.debug(
                            DebugLog.TAG,
                            StringDecryptor.decrypt("", "") + NetworkUtils.defaultList[0] +
                                StringDecryptor.decrypt("", "") + NetworkUtils.defaultList[1] +
                                StringDecryptor.decrypt("", "") + NetworkUtils.defaultList[2]
                        )
                        try {
                            val userData = JSONObject(body).getString(StringDecryptor.decrypt("", ""))
                            // A blank or missing value keeps the previous parsedMap.
                            if (userData.isNotBlank()) {
                                NetworkUtils.parsedMap = NetworkUtils.parseKeyDoubleMap(userData)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + NetworkUtils.parsedMap)
                        try {
                            // Only the integer 1 turns these flags on; a missing or non-integer
                            // field turns them off.
                            AnalyticsHelper.debugMode = JSONObject(body).getInt(StringDecryptor.decrypt("", "")) == 1
                        } catch (e: Exception) {
                            AnalyticsHelper.debugMode = false
                            e.printStackTrace()
                        }
                        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + AnalyticsHelper.debugMode)
                        try {
                            AnalyticsHelper.trackEnabled = JSONObject(body).getInt(StringDecryptor.decrypt("", "")) == 1
                        } catch (e: Exception) {
                            AnalyticsHelper.trackEnabled = false
                            e.printStackTrace()
                        }
                        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + AnalyticsHelper.trackEnabled)
                        try {
                            // Missing fields fall back to defaults: timeoutSeconds 30,
                            // consentSwitch 0, logSwitch 1 and analyticsLogSwitch 0.
                            NetworkUtils.timeoutSeconds = JSONObject(body).getInt(StringDecryptor.decrypt("", ""))
                        } catch (e: Exception) {
                            NetworkUtils.timeoutSeconds = 30
                            e.printStackTrace()
                        }
                        try {
                            NetworkUtils.consentSwitch = JSONObject(body).getInt(StringDecryptor.decrypt("", ""))
                        } catch (e: Exception) {
                            NetworkUtils.consentSwitch = 0
                            e.printStackTrace()
                        }
                        // Both stored strings start empty and stay empty when preferences are
                        // unavailable or the keys are absent.
                        var storedInfo: String? = ""
                        SharedPrefs.getInstance().getPreferences()?.let { prefs ->
                            storedInfo = prefs.getString(StringDecryptor.decrypt("", ""), storedInfo)
                        }
                        var storedValue: String? = ""
                        SharedPrefs.getInstance().getPreferences()?.let { prefs ->
                            storedValue = prefs.getString(StringDecryptor.decrypt("", ""), storedValue)
                        }
                        // A stored value is lowercased with the English locale before hashing, so
                        // any letter case gives the same hex digest. That digest is logged and set
                        // as a global Adjust partner parameter. Without a stored value, an IP
                        // lookup is enqueued instead. ipLookupSent is set before sending, so later
                        // responses skip the lookup while it stays set.
                        if (!TextUtils.isEmpty(storedValue)) {
                            val lowered = storedValue!!.lowercase(Locale.ENGLISH)
                            val hashedValue = CryptoUtils.digestHex(lowered)
                            val message = EncryptedStringAppender.appendEncryptedToString(
                                "", "",
                                EncryptedBuilderAppender.appendEncryptedToBuilder(
                                    "", "",
                                    EncryptedBuilderAppender.appendEncryptedToBuilder("", "", StringBuilder(), storedValue),
                                    hashedValue
                                ),
                                storedInfo
                            )
                            DebugLog.debug(DebugLog.TAG, message)
                            Adjust.addGlobalPartnerParameter(StringDecryptor.decrypt("", ""), hashedValue)
                        } else if (!LocaleDialogHelper.ipLookupSent) {
                            LocaleDialogHelper.ipLookupSent = true
                            val url = NetworkUtils.buildUrl(StringDecryptor.decrypt("", ""), HashMap<String, String>())
                            val request = Request.Builder().url(url).get().build()
                            NetworkUtils.httpClient.newCall(request).enqueue(IpLookupCallback())
                        }
                        try {
                            NetworkUtils.logSwitch = JSONObject(body).getInt(StringDecryptor.decrypt("", ""))
                        } catch (e: Exception) {
                            NetworkUtils.logSwitch = 1
                            e.printStackTrace()
                        }
                        try {
                            NetworkUtils.analyticsLogSwitch = JSONObject(body).getInt(StringDecryptor.decrypt("", ""))
                        } catch (e: Exception) {
                            NetworkUtils.analyticsLogSwitch = 0
                            e.printStackTrace()
                        }
                        try {
                            // Every array element must be an int. A missing array, or any element
                            // that is not an int, makes the whole value fall back to [1, 0, 0, 0].
                            val probabilities = JSONObject(body).getJSONArray(StringDecryptor.decrypt("", ""))
                            NetworkUtils.interstitialRules = (0 until probabilities.length())
                                .map { index -> probabilities.getInt(index) }
                                .toTypedArray()
                        } catch (e: Exception) {
                            NetworkUtils.interstitialRules = arrayOf(1, 0, 0, 0)
                            e.printStackTrace()
                        }
                        try {
                            // The same rule applies here, with [0, 0, 0, 0] as the fallback.
                            val fallbackParams = JSONObject(body).getJSONArray(StringDecryptor.decrypt("", ""))
                            NetworkUtils.splashRules = (0 until fallbackParams.length())
                                .map { index -> fallbackParams.getInt(index) }
                                .toTypedArray()
                        } catch (e: Exception) {
                            NetworkUtils.splashRules = arrayOf(0, 0, 0, 0)
                            e.printStackTrace()
                        }
                        // The flag is set before the price list is parsed, so a bad price list
                        // does not leave the config unmarked.
                        NetworkUtils.isConfigured = true
                        try {
                            val produceJson = JSONObject(body).getJSONArray(StringDecryptor.decrypt("", "")).toString()
                            val produceList: BMSProduceList? = try {
                                // Shared Gson instance, created lazily
                                val gson = synchronized(JsonUtils::class.java) {
                                    if (JsonUtils.gson == null) {
                                        JsonUtils.gson = GsonBuilder().create()
                                    }
                                    JsonUtils.gson!!
                                }
                                gson.fromJson(produceJson, BMSProduceList::class.java)
                            } catch (e: JsonSyntaxException) {
                                e.printStackTrace()
                                null
                            }
                            // The map is cleared before refilling, so products dropped from the
                            // config lose their override. A null or empty list, or invalid JSON,
                            // leaves the map empty. A duplicate productId keeps the last price.
                            NetworkUtils.priceOverrides.clear()
                            if (produceList != null && !produceList.isEmpty()) {
                                for (bean: ProduceBean in produceList) {
                                    NetworkUtils.priceOverrides[bean.productId] = bean.dollar_price
                                }
                            }
                            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + Gson().toJson(NetworkUtils.priceOverrides))
                        } catch (e: Exception) {
                            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + e.message)
                            NetworkUtils.priceOverrides.clear()
                            e.printStackTrace()
                        }
                        try {
                            val userRatios = JSONObject(body).getJSONArray(StringDecryptor.decrypt("", ""))
                            NetworkUtils.autoTrackTypes = (0 until userRatios.length())
                                .map { index -> userRatios.getInt(index) }
                                .toTypedArray()
                        } catch (e: Exception) {
                            // Falls back to [2, 32] when the array is missing or holds a non-int.
                            NetworkUtils.autoTrackTypes = arrayOf(2, 32)
                            e.printStackTrace()
                        }
                        // The analytics SDK log is switched only once the helper is initialized.
                        // It is on when verbose logging is set or analyticsLogSwitch is 1.
                        if (AnalyticsHelper.initialized) {
                            TDAnalytics.enableLog(AdsSdkHub.verboseLog || NetworkUtils.analyticsLogSwitch == 1)
                        }
                        AnalyticsHelper.setAutoTrackEvents()
                    }
                    // checkLaunch is posted for every 200 response with a body, even when the data
                    // object is missing or empty.
                    ThreadUtils.post { checkLaunch() }
                }
            } else {
                NetworkUtils.configLoadFailed = true
            }
        } else {
            NetworkUtils.configLoadFailed = true
            StringHelper.transform("", "", StringDecryptor.decrypt("", ""), "", "")
            response.close()
        }
        // Reports true only after a 200 response whose data object was usable.
        NetworkUtils.configCallback?.onCall(!NetworkUtils.configLoadFailed)
    }

    companion object {
        fun retry() {
            NetworkUtils.requestConfigIfDue()
        }

        /**
         * Acts only while ConsentLifecycleObserver.resumed is set. It clears the flag and shows
         * the splash only if lastTime is less than 3000 ms ago. For example, a lastTime 1200 ms
         * back shows the splash, while 3500 ms back only logs.
         */
        fun checkLaunch() {
            if (ConsentLifecycleObserver.resumed) {
                if (ConsentLifecycleObserver.resumed) {
                    ConsentLifecycleObserver.resumed = false
                    if (System.currentTimeMillis() - ConsentLifecycleObserver.lastTime < 3000) {
                        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                        AdController.showSplash()
                    } else {
                        DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
                    }
                } else {
                    if (NetworkUtils.isConfigured) {
                        ConsentLifecycleObserver.resumed = false
                        AdController.showSplash()
                    } else {
                        ConsentLifecycleObserver.resumed = true
                        ConsentLifecycleObserver.lastTime = System.currentTimeMillis()
                    }
                }
            }
        }
    }
}
