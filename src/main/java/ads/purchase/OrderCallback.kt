/*
 * Handles the asynchronous result of the create-order HTTP call. A network failure is retried once
 * by re-enqueueing the same request with this same instance, so retryCount carries over between
 * attempts; a second failure is reported on the main thread. A non-2xx status, or a body whose
 * code is not 200, is reported through AdTaskLauncher.reportEvent. A code of 200 stores the order
 * id in SharedPrefs under a prefix plus the product id, then invokes AdTaskLauncher.reportCallback
 * on the main thread.
 */
package ads.purchase

import ad.core.EncryptedStringAppender
import app.util.DebugLog
import app.util.SharedPrefs
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.CreateOrderResponse
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import strings.StringDecryptor
import java.io.IOException
import java.util.Locale

class OrderCallback(val request: Request, val productId: String) : Callback {
    /**
     * Counts retries for this instance; the first failure sees 0 < 1 and retries, the second sees
     * 1 and reports.
     */
    private var retryCount = 0

    override fun onFailure(call: Call, e: IOException) {
        if (retryCount < 1) {
            retryCount++
            // 重试

            AdTaskLauncher.httpClient.newCall(request).enqueue(this)
            DebugLog.debug(
                DebugLog.TAG,
                StringDecryptor.decrypt("", "")
            )
            // Returning here keeps the first failure from being reported while the retry is in
            // flight.
            return
        }

        // 【跨线程执行：使用协程切换到主线程】
        // 启动一个协程，在主线程 (Main) 上报失败
        CoroutineScope(Dispatchers.Main).launch {
            // Reached only after the single retry has also failed.
            ErrorReport220003(productId, e)
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            CoroutineScope(Dispatchers.Main).launch {
                // The ERROR6 template is filled with the HTTP status, for example 503.
                val errorMsg = String.format(
                    Locale.ENGLISH,
                    BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR6),
                    response.code
                )
                AdTaskLauncher.reportEvent(
                    productId,
                    BillingCode.CODE_PLATFORM_ERROR6,
                    errorMsg
                )
            }
            // HTTP 请求成功但状态码不是 2xx
            response.close()
            // The body is never read on this path, so the response is closed before leaving.
            return
        }

        // 3. 获取服务器返回的 JSON
        val encryptedResponse = response.body?.string()
        val logMessage =
            EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(),
                    encryptedResponse)
        DebugLog.debug(DebugLog.TAG, logMessage)
        // runCatching turns a malformed body into null, so apiCode is null and the failure branch
        // runs.
        val responseBean =
            runCatching { Gson().fromJson<CreateOrderResponse>(encryptedResponse, CreateOrderResponse::class.java) }.getOrNull()

        // 4. 【业务逻辑处理】解析 JSON 并提取订单号
        val apiCode = responseBean?.code


        // Success needs both an HTTP 2xx status and a body code of exactly 200.
        if (apiCode == 200) {
            // The !! holds because apiCode can only equal 200 when responseBean is non-null.
            val wOrderId: String = responseBean!!.data.w_order_id

            // One stored order id per product; a later order for the same product overwrites it.
            val cacheKey = StringDecryptor.decrypt("", "") + productId
            SharedPrefs.getInstance().put(cacheKey, wOrderId)

            // 5. 【跨线程执行：使用协程切换到主线程】
            // 切换到主线程，执行成功回调
            CoroutineScope(Dispatchers.Main).launch {
                // Nothing is delivered if no callback was registered by submitOrder.
                AdTaskLauncher.reportCallback?.invoke(
                    true, wOrderId,
                    0, ""
                )
            }

        } else {
            // 【跨线程执行：切换到主线程处理失败回调】
            CoroutineScope(Dispatchers.Main).launch {
                // apiCode may be null here when parsing failed, and it is formatted as such.
                val errorMsg = String.format(
                    Locale.ENGLISH,
                    BillingCode.getMessageByCode(BillingCode.CODE_PLATFORM_ERROR7),
                    apiCode
                )
                AdTaskLauncher.reportEvent(
                    productId,
                    BillingCode.CODE_PLATFORM_ERROR7,
                    errorMsg
                )
            }
        }
    }
}
