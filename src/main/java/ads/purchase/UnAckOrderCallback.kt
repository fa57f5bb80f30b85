/*
 * Sends nothing itself but handles the asynchronous reply to the unacknowledged-orders request. A
 * network failure is retried once by re-enqueuing the same request with this same callback. Any
 * error path reports to AdTaskLauncher.fetchUnAckPurchases on the main thread. On success it
 * merges the server's orders with purchases still in PurchaseTracker.sessionCache and hands the
 * combined list to AdsSdkHub.callBack.
 */
package ads.purchase

import ad.core.AdsSdkHub
import ad.core.EncryptedStringAppender
import app.util.DebugLog
import billing.PurchaseTracker
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.bean.UnAckOrderResponse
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

class UnAckOrderCallback(private val request: Request) : Callback {
    /**
     * Kept per instance; because onFailure re-enqueues this object, the count survives the retry,
     * so there are at most two attempts in total.
     */
    private var retryCount = 0

    override fun onFailure(call: Call, e: IOException) {
        if (retryCount < 1) {
            retryCount++
            AdTaskLauncher.httpClient.newCall(request).enqueue(this)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                // Reached only after the retry has also failed; the code is -1 and the exception
                // message is appended.
                AdTaskLauncher.fetchUnAckPurchases(-1, StringDecryptor.decrypt("", "") + e.message)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            CoroutineScope(Dispatchers.Main).launch {
                AdTaskLauncher.fetchUnAckPurchases(response.code, StringDecryptor.decrypt("", "") + response.code)
            }
            // Closed here because the body is never read on this path.
            response.close()
            return
        }

        // A missing body gives null, and Gson then yields a null result, which leads to the else
        // branch.
        val responseBody = response.body?.string()
        DebugLog.debug(DebugLog.TAG, EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), responseBody))

        // Malformed JSON becomes null instead of throwing.
        val result = runCatching { Gson().fromJson(responseBody, UnAckOrderResponse::class.java) }.getOrNull()

        if (result?.code == 200) {
            val apiList = result.data ?: emptyList()

            // Remove from session cache
            apiList.forEach {
                // Example: the server returns tokens A and B and the cache holds A and C; after
                // removal the cache holds only C, so the combined list is A, B, C with no
                // duplicate A.
                PurchaseTracker.sessionCache.remove(it.purchase_token)
            }

            // Add purchases still held in the session cache
            val sessionList = PurchaseTracker.sessionCache.values.map {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + it.product)
                UnAckOrderBean(it.purchaseToken, it.product, it.quantity)
            }

            val combined = (apiList.map {
                UnAckOrderBean(it.purchase_token, it.w_product_name, it.quantity)
            } + sessionList).toMutableList()

            CoroutineScope(Dispatchers.Main).launch {
                AdsSdkHub.callBack?.onUnAckPurchaseListFetched(combined)
            }
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                // Passes the HTTP status, which is successful here, not the body's code.
                AdTaskLauncher.fetchUnAckPurchases(response.code, StringDecryptor.decrypt("", "") + result?.message)
            }
        }
    }
}
