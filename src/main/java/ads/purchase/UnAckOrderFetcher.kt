/*
 * Builds, encrypts and asynchronously posts the request for unacknowledged orders, then returns
 * before any reply arrives. The result comes back through UnAckOrderCallback. The device id and
 * the app id are checked first. The request bean is serialized to JSON, encrypted with CryptoUtils
 * and posted to the endpoint. Every failure before the enqueue is reported to
 * AdTaskLauncher.fetchUnAckPurchases with code -1.
 */
package ads.purchase

import ad.core.AdsSdkHub
import app.util.DebugLog
import app.util.DeviceIdManager
import app.util.JsonUtils
import billing.CryptoUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.UnAckOrderRequest
import com.google.gson.JsonSyntaxException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import strings.StringDecryptor

object UnAckOrderFetcher {
    suspend fun  fetch() {
        // The cached id is read only after app initialization; before that the id stays blank, so
        // the next check stops the fetch.
        val deviceId = if (!AdsSdkHub.appInitialized) {
            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", ""))
            ""
        } else {
            DeviceIdManager.getCachedId()
        }

        val appId = AdsSdkHub.loadSdkConfig()?.requestConfig?.app_id

        if (deviceId.isNullOrBlank()) {
            AdTaskLauncher.fetchUnAckPurchases(-1, StringDecryptor.decrypt("", ""))
            return
        }

        if (appId.isNullOrBlank()) {
            AdTaskLauncher.fetchUnAckPurchases(-1, StringDecryptor.decrypt("", ""))
            return
        }

        val requestBean = UnAckOrderRequest(
            app_id = appId,
            gaid = deviceId,
            ts = (System.currentTimeMillis() / 1000).toInt(),
            ver = NetworkUtils.getAppVersionName(AdsSdkHub.application),
            sdk_ver = WCommercialSDK.getSDKVersionName(AdsSdkHub.application),
            tz = NetworkUtils.getTimeZoneId()
        )

        try {
            val requestJson = JsonUtils.toJson(requestBean)

            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + requestJson)

            // Serialization can produce null or blank output; nothing is sent in that case.
            if (requestJson.isNullOrBlank()) {
                AdTaskLauncher.fetchUnAckPurchases(-1, StringDecryptor.decrypt("", ""))
                return
            }

            val encryptedJson = CryptoUtils.encrypt(requestJson)

            DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + encryptedJson)

            val requestBody = encryptedJson.toRequestBody(AdTaskLauncher.jsonMediaType)

            val request = Request.Builder()
                .url(StringDecryptor.decrypt("", ""))
                .post(requestBody)
                .build()

            // The same Request is given to the callback so that it can re-enqueue it once on
            // network failure.
            AdTaskLauncher.httpClient.newCall(request).enqueue(UnAckOrderCallback(request))

        } catch (e: JsonSyntaxException) {
            // Reported with code -1 and no exception message; any other exception falls to the
            // next branch, which appends its message.
            AdTaskLauncher.fetchUnAckPurchases(-1, StringDecryptor.decrypt("", ""))
        } catch (e: Exception) {
            AdTaskLauncher.fetchUnAckPurchases(-1, StringDecryptor.decrypt("", "") + e.message)
        }
    }
}
