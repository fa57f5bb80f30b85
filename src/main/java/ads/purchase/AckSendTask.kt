/*
 * Sends the acknowledgement for one purchase. It checks the configured app id and the ackId,
 * builds an AckRequest with a seconds timestamp, the app and SDK versions and the time zone, then
 * serializes and encrypts it. It enqueues the result as a POST whose reply AckCallback handles.
 * Each failure before sending is reported through AdTaskLauncher.ackPurchase with HTTP code -1 and
 * its own billing code.
 */
package ads.purchase

import ad.core.AdsSdkHub
import app.util.DebugLog
import app.util.JsonUtils
import billing.CryptoUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.AckRequest
import com.example.ad_lib.sdk.bean.BillingCode
import com.google.gson.JsonSyntaxException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 发送确认订单任务
 */
suspend fun ackSendTask(ackId: String) {
    val appId = AdsSdkHub.loadSdkConfig()?.requestConfig?.app_id

    if (appId.isNullOrBlank()) {
        AdTaskLauncher.ackPurchase(
            -1,
            BillingCode.getMessageByCode(500001),
            500001,
            ackId
        )
        return
    }

    if (ackId.isBlank()) {
        AdTaskLauncher.ackPurchase(
            -1,
            BillingCode.getMessageByCode(500002),
            500002,
            ackId
        )
        return
    }

    // Epoch milliseconds divided to whole seconds, for example 1700000000123 becomes 1700000000.
    val timestamp = (System.currentTimeMillis() / 1000).toInt()

    val ackRequest = AckRequest(
        appId, ackId, timestamp,
        NetworkUtils.getAppVersionName(AdsSdkHub.application),
        WCommercialSDK.getSDKVersionName(AdsSdkHub.application),
        NetworkUtils.getTimeZoneId()
    )

    try {
        val jsonBody = JsonUtils.toJson(ackRequest)
        DebugLog.debug(DebugLog.TAG, "${strings.StringDecryptor.decrypt("", "")}$jsonBody")
        // A null or blank serialization is reported as 500005 and not sent.
        if (!jsonBody.isNullOrBlank()) {
            val encryptedData = CryptoUtils.encrypt(jsonBody)
            val requestBody = encryptedData.toRequestBody(AdTaskLauncher.jsonMediaType)
            val request = Request.Builder()
                .url(strings.StringDecryptor.decrypt("", ""))
                .post(requestBody)
                .build()

            // The request is also handed to the callback so that a failed attempt can be
            // re-enqueued unchanged.
            AdTaskLauncher.httpClient.newCall(request).enqueue(AckCallback(request, ackId))
        } else {
            AdTaskLauncher.ackPurchase(
                -1,
                BillingCode.getMessageByCode(500005),
                500005,
                ackId
            )
        }
    } catch (e: JsonSyntaxException) {
        // JSON errors map to 500004, and the broader catch below reports any other failure, such
        // as one from encryption, as 500005.
        AdTaskLauncher.ackPurchase(
            -1,
            BillingCode.getMessageByCode(500004),
            500004,
            ackId
        )
    } catch (e: Exception) {
        AdTaskLauncher.ackPurchase(
            -1,
            BillingCode.getMessageByCode(500005),
            500005,
            ackId
        )
    }
}
