package ads.purchase

import ad.core.AdManager
import ad.core.BmsConfigCallback
import android.app.Application
import app.util.DebugLog
import okhttp3.OkHttpClient
import okhttp3.Request
import strings.StringDecryptor
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object NetworkUtils {

    private var fallbackId: String? = null

    private val requestHeaders = hashMapOf<String, String>()

    private var statusFlags = arrayOf(1, 0, 0, 0)

    private var statusDefaults = arrayOf(0, 0, 0, 0)

    private var loadCount = 1

    private var retryCount = 0

    private var lastErrorCode = 0

    private var sizeLimits = arrayOf(2, 32)

    private var ratio = 0.0

    private var timeoutSeconds = 30

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .writeTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .callTimeout(30L, TimeUnit.SECONDS)
        .build()

    private var lastRequestTime = 0L  // 用于记录上次请求时间
    private var isEnabled = false

    private var isRequesting = false

    private var billingReporter: BmsConfigCallback? = null

    private var hasReported = false
    private var parsedParams: LinkedHashMap<String, String>? = null
    private var parsedMap: Map<String, Double>? = null
    private var defaultList: List<Int> = listOf(0, 2, 100)
    private fun parseQuery(query: String): LinkedHashMap<String, String> {
        return query
            .split(Regex(StringDecryptor.decrypt("", "")))
            .filter { it.isNotEmpty() }
            .associate {
                val (key, value) = it.split(Regex(StringDecryptor.decrypt("", "")), limit = 2)
                key to value
            } as LinkedHashMap<String, String>
    }

    private fun parseKeyDoubleMap(input: String): Map<String, Double> {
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


    private fun Application.getAppVersionName(): String{
        return try {
            this.packageManager.getPackageInfo(this.packageName, 0).versionName ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    fun getTimeZoneId(): String {
        val timeZone = TimeZone.getDefault()
        var timeZoneStr = timeZone.id
        if (timeZoneStr.length < 2) {
            timeZoneStr = StringDecryptor.decrypt("", "")
        }
        return timeZoneStr
    }

    private fun buildUrl(baseUrl: String, queryParams: HashMap<String, String>): String {
        val stringBuilder = StringBuilder("$baseUrl?")
        if (queryParams.isNotEmpty()) {
            queryParams.keys.forEach {
                stringBuilder.append(it).append(StringDecryptor.decrypt("", "")).append(queryParams[it]).append(StringDecryptor.decrypt("", ""))
            }
        }
        return stringBuilder.deleteCharAt(stringBuilder.length - 1).toString()
    }

    fun requestConfigIfDue() {
        if (!isRequesting){
            val interval = 1800000L  // 半小时
            if (System.currentTimeMillis() - lastRequestTime < interval) {
                return
            }else {
                isRequesting = true
                val sdkConfig = AdManager.loadSdkConfig()
                sdkConfig?.requestConfig?.let { config ->
                    val baseUrl = StringDecryptor.decrypt("", "")
                    val queryParams = hashMapOf<String, String>()
                    queryParams[StringDecryptor.decrypt("", "")] = AdManager.getApplication().getAppVersionName()
                    queryParams[StringDecryptor.decrypt("", "")] = config.app_name.trim()
                    DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") +
                            AdManager.getApplication().getAppVersionName() + StringDecryptor.decrypt("", "") + config.app_name.trim())
                    val url = buildUrl(baseUrl, queryParams)
                    val httpRequest = Request.Builder().url(url).get().build()
                    val call = httpClient.newCall(httpRequest)
                    call.enqueue(ConfigCallback())
                }

            }
        }
    }


}
