/*
 * Builds and sends the create-order request. The caller's callback is stored in
 * AdTaskLauncher.reportCallback first so OrderCallback can deliver success later. The app id and
 * cached device id are checked, then a CreateOrderRequest carrying a seconds timestamp, app and
 * SDK versions and the time zone is serialized to JSON, encrypted and posted asynchronously with
 * OrderCallback. Each early failure reports a distinct code through reportEvent and returns
 * without a network call.
 */
package ads.purchase

import ad.core.AdsSdkHub
import app.util.DebugLog
import app.util.DeviceIdManager
import app.util.JsonUtils
import billing.CryptoUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.CreateOrderRequest
import com.google.gson.JsonSyntaxException
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import strings.StringDecryptor

suspend fun submitOrder(
    callback: ((
        success: Boolean,
        wOrderId: String,
        errorCode: Int,
        errorMessage: String
    ) -> Boolean)?,
    productId: String,
    productType: Int
) {
    // Must precede the enqueue because OrderCallback reads it; a later order replaces this
    // callback for any order still pending.
    AdTaskLauncher.reportCallback = callback
    // Null when the config or its request section is missing; null and blank both fail below.
    val appId = AdsSdkHub.loadSdkConfig()?.requestConfig?.app_id;
    val androidId = DeviceIdManager.getCachedId()
    if (appId.isNullOrBlank()) {
        AdTaskLauncher.reportEvent(
            productId,
            BillingCode.CODE_PLATFORM_ERROR1,
            BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR1)
        )
        return
    }

    if (androidId.isNullOrBlank()) {
        AdTaskLauncher.reportEvent(
            productId, BillingCode.CODE_PLATFORM_ERROR2,
            BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR2)
        )
        return
    }

    // Seconds since the epoch, for example 1,700,000,000,123 ms becomes 1,700,000,000.
    val timeStamp = (System.currentTimeMillis() / 1000).toInt()

    val requestBody = CreateOrderRequest(
        appId, androidId, productType, productId, timeStamp,
        NetworkUtils.getAppVersionName(AdsSdkHub.application),
        WCommercialSDK.getSDKVersionName(AdsSdkHub.application),
        NetworkUtils.getTimeZoneId()
    )

    try {
        // 将请求对象转换为 JSON 字符串
        val jsonPayload: String? = JsonUtils.toJson(requestBody)
        val logPrefix = StringDecryptor.decrypt("", "")
        DebugLog.debug(DebugLog.TAG, logPrefix + jsonPayload)

        // A null or blank payload uses ERROR5, the same code as the generic catch below.
        if (jsonPayload.isNullOrBlank()) {
            val format = BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR5)
            AdTaskLauncher.reportEvent(
                productId, BillingCode.CODE_PLATFORM_ERROR5,
                format
            )
            return // 终止流程
        }

        val encryptedPayload =
            CryptoUtils.encrypt(jsonPayload)
        // Shadows the outer requestBody; only the encrypted text is sent.
        val requestBody = encryptedPayload.toRequestBody(AdTaskLauncher.jsonMediaType)

        // 3. 构建网络请求
        val request = Request.Builder()
            .url("")
            .post(requestBody) // 使用 POST 方法
            .build()

        // 4. 异步发送请求并设置回调处理结果
        AdTaskLauncher.httpClient.newCall(request).enqueue(
            OrderCallback(request, productId)
        )

    } catch (e: JsonSyntaxException) {
        // Caught before Exception so JSON syntax failures get ERROR4.
        AdTaskLauncher.reportEvent(
            productId, BillingCode.CODE_PLATFORM_ERROR4,
            BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR4)
        )// JSON 处理失败
    } catch (e: Exception) {
        // Any other failure, such as during encryption or request building, reports ERROR5.
        val errorMsg = BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR5)
        AdTaskLauncher.reportEvent(
            productId, BillingCode.CODE_PLATFORM_ERROR5, errorMsg
        )
    }
}
