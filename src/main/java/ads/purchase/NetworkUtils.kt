/*
 * Holds process-wide remote-config state and the helpers that fetch and parse that config.
 * requestConfigIfDue skips the request while one is in flight or within half an hour of
 * lastRequestTime. Otherwise it builds a GET URL from the app version and the configured app name
 * through buildUrl. It then enqueues the request on the shared OkHttp client with ConfigCallback.
 * parseQuery and parseKeyDoubleMap turn delimited strings into maps.
 */
package ads.purchase

import ad.core.AdsSdkHub
import ad.core.BmsConfigCallback
import android.app.Application
import app.util.DebugLog
import okhttp3.OkHttpClient
import okhttp3.Request
import strings.StringDecryptor
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object NetworkUtils {

    var onlineConfig: String? = null

    val priceOverrides = hashMapOf<String, String>()

    var interstitialRules = arrayOf(1, 0, 0, 0)

    var splashRules = arrayOf(0, 0, 0, 0)

    var logSwitch = 1

    var consentSwitch = 0

    var analyticsLogSwitch = 0

    var autoTrackTypes = arrayOf(2, 32)

    var failCount = 0.0

    var timeoutSeconds = 30

    /**
     * The connect, write, read and whole-call timeouts are all 30 seconds.
     */
    val httpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .callTimeout(30L, TimeUnit.SECONDS)
        .build()

    /**
     * Compared against the current time in requestConfigIfDue; its starting value of 0 makes the
     * first call due.
     */
    var lastRequestTime = 0L  // 用于记录上次请求时间
    var configLoadFailed = false

    /**
     * Set just before a request is enqueued, and blocks every later requestConfigIfDue call until
     * it is cleared.
     */
    var isRequesting = false

    var configCallback: BmsConfigCallback? = null

    var isConfigured = false
    var parsedParams: LinkedHashMap<String, String>? = null
    var parsedMap: Map<String, Double>? = null
    var defaultList: List<Int> = listOf(0, 2, 100)
    /**
     * Splits the text into segments and drops empty ones, then splits each segment into key and
     * value at the first separator only. A segment without a separator makes the destructuring
     * throw. With duplicate keys, the last value wins.
     */
    fun parseQuery(query: String): LinkedHashMap<String, String> {
        return query
            .split(Regex(StringDecryptor.decrypt("", "")))
            .filter { it.isNotEmpty() }
            .associate {
                val (key, value) = it.split(Regex(StringDecryptor.decrypt("", "")), limit = 2)
                key to value
            } as LinkedHashMap<String, String>
    }

    /**
     * Skips entries that lack a separator or whose value does not parse as a number, so "x" with
     * "1.5" gives 1.5, while "abc" is dropped instead of failing.
     */
    fun parseKeyDoubleMap(input: String): Map<String, Double> {
        return input
            .split(StringDecryptor.decrypt("", ""))
            .filter { it.isNotEmpty() }
            .flatMap { entry ->
                entry.split(StringDecryptor.decrypt("", ""), limit = 2).let {
                    if (it.size != 2) emptyList()
                    else {
                        val key = it[0]
                        val value = it[1].toDoubleOrNull()
                        if (value != null) listOf(key to value) else emptyList()
                    }
                }
            }
            .toMap()
    }


    fun getAppVersionName(app: Application): String{
        return try {
            // A failed lookup or a null versionName yields an empty string.
            app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getTimeZoneId(): String {
        val timeZone = TimeZone.getDefault()
        var timeZoneStr = timeZone.id
        // A zone id shorter than two characters is replaced by a fixed fallback id.
        if (timeZoneStr.length < 2) {
            timeZoneStr = StringDecryptor.decrypt("", "")
        }
        return timeZoneStr
    }

    fun buildUrl(baseUrl: String, queryParams: HashMap<String, String>): String {
        val stringBuilder = StringBuilder("$baseUrl?")
        if (queryParams.isNotEmpty()) {
            // HashMap iteration order decides the parameter order, so that order is not fixed.
            queryParams.keys.forEach {
                stringBuilder.append(it).append(StringDecryptor.decrypt("", "")).append(queryParams[it]).append(StringDecryptor.decrypt("", ""))
            }
        }
        // Removes the last character. That is the "?" when there are no parameters, which returns
        // the bare base URL, and otherwise the end of the separator appended after the last value.
        return stringBuilder.deleteCharAt(stringBuilder.length - 1).toString()
    }

    fun requestConfigIfDue() {
        if (!isRequesting){
            val interval = 1800000L  // 半小时
            // For example, a call ten minutes after the last request returns here, while one 31
            // minutes after proceeds.
            if (System.currentTimeMillis() - lastRequestTime < interval) {
                return
            }else {
                val sdkConfig = AdsSdkHub.loadSdkConfig()
                // With no SDK config or no requestConfig, nothing is sent and isRequesting stays
                // false.
                sdkConfig?.requestConfig?.let { config ->
                    isRequesting = true
                    val baseUrl = StringDecryptor.decrypt("", "")
                    val queryParams = hashMapOf<String, String>()
                    queryParams[StringDecryptor.decrypt("", "")] = getAppVersionName(AdsSdkHub.application)
                    queryParams[StringDecryptor.decrypt("", "")] = config.app_name.trim()
                    DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") +
                            getAppVersionName(AdsSdkHub.application) + StringDecryptor.decrypt("", "") + config.app_name.trim())
                    val url = buildUrl(baseUrl, queryParams)
                    val httpRequest = Request.Builder().url(url).get().build()
                    val call = httpClient.newCall(httpRequest)
                    // Runs asynchronously; ConfigCallback handles the response.
                    call.enqueue(ConfigCallback())
                }

            }
        }
    }


}
