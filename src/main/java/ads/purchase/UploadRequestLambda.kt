/*
 * Builds an upload request describing a purchase, serializes it to JSON, encrypts it and posts it
 * asynchronously, with ResponseCallback handling the reply. Failures before the request is sent go
 * straight to the callback through AdTaskLauncher with HTTP code -1 and a billing code. A missing
 * stamp gives 130001, a JSON syntax error gives 130003, and empty JSON or any other exception
 * gives 130005.
 */
package ads.purchase

import ad.core.AdsSdkHub
import app.util.DeviceIdManager
import app.util.JsonUtils
import app.util.DebugLog
import billing.CryptoUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.UploadRequest
import com.google.gson.JsonSyntaxException
import kotlin.jvm.functions.Function4
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import strings.StringDecryptor

suspend fun UploadRequestLambda(
    stamped: String?,
    callback: (Boolean, Int, String?, Boolean) -> Boolean,
    appId: String?,
    packageName: String?,
    quantity: Int,
    currency: String?,
    jsonArgs: String?,
    cashValue: Double,
    ch1: String?,
    ch2: String?
) {
    if (stamped.isNullOrEmpty()) {
        AdTaskLauncher.invokeCallbackOnMain(
            -1, callback, 130001,
            BillingCode.getMessageByCode(130001)
        )
        return
    }

    val userId = DeviceIdManager.getCachedId()
    // Seconds since the epoch, truncated to Int.
    val timestamp = (System.currentTimeMillis() / 1000).toInt()
    // These !! operators run outside the try block, so a null appId, packageName, currency, ch1 or
    // ch2 throws to the caller and is not reported through the callback.
    val payload = UploadRequest(
        stamped, appId!!, packageName!!,
        userId ?: StringDecryptor.decrypt("", ""),
        quantity, currency!!,
        jsonArgs ?: StringDecryptor.decrypt("", ""),
        cashValue, ch1!!, ch2!!, timestamp,
        NetworkUtils.getAppVersionName(AdsSdkHub.application),
        WCommercialSDK.getSDKVersionName(AdsSdkHub.application),
        NetworkUtils.getTimeZoneId()
    )

    try {
        val payloadJson = JsonUtils.toJson(payload)
        val debugMsg = StringDecryptor.decrypt("", "") + payloadJson
        DebugLog.debug(DebugLog.TAG, debugMsg)

        if (payloadJson.isNullOrBlank()) {
            AdTaskLauncher.invokeCallbackOnMain(
                -1, callback, 130005,
                BillingCode.getMessageByCode(130005)
            )
            return
        }

        val encrypted = CryptoUtils.encrypt(payloadJson)
        val body = encrypted.toRequestBody(AdTaskLauncher.jsonMediaType)
        val serverUrl = StringDecryptor.decrypt("", "")
        val request = Request.Builder()
            .url(serverUrl)
            .post(body)
            .build()

        // Enqueue returns at once; ResponseCallback handles the reply, including one retry after a
        // transport failure.
        AdTaskLauncher.httpClient.newCall(request).enqueue(
            ResponseCallback(request, callback)
        )

    } catch (e: JsonSyntaxException) {
        // This clause comes before the general Exception clause, so JSON syntax errors get 130003
        // rather than 130005.
        AdTaskLauncher.invokeCallbackOnMain(
            -1, callback, 130003,
            BillingCode.getMessageByCode(130003)
        )
    } catch (e: Exception) {
        AdTaskLauncher.invokeCallbackOnMain(
            -1, callback, 130005,
            BillingCode.getMessageByCode(130005)
        )
    }
}
