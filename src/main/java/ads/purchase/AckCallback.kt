/*
 * Handles the reply to a purchase acknowledgement POST. A transport failure is retried once by
 * re-enqueuing the same request with this same callback instance, and after that a billing error
 * is reported. A non-successful reply is reported and closed. A successful body is parsed as
 * AckResponse: code 200 notifies the purchase and tracks an event, and anything else goes back
 * through AdTaskLauncher.ackPurchase with code 500007.
 */
package ads.purchase

import app.util.DebugLog
import com.example.ad_lib.sdk.bean.AckResponse
import com.example.ad_lib.sdk.bean.BillingCode
import com.google.gson.Gson
import app.util.AnalyticsHelper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

internal class AckCallback(
    private val request: Request,
    private val ackId: String
) : Callback {
    /**
     * Kept across attempts because the retry re-enqueues this same instance, so starting at 0
     * allows exactly one retry.
     */
    private var retryCount = 0

    override fun onFailure(call: Call, e: IOException) {
        if (retryCount < 1) {
            retryCount++
            AdTaskLauncher.httpClient.newCall(request).enqueue(this)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                reportBillingError(ackId)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            CoroutineScope(Dispatchers.Main).launch {
                reportResponseError(response, ackId)
            }
            // Closed here because this branch never reads the body.
            response.close()
            return
        }

        val response1 = response.body?.string()
        DebugLog.debug(DebugLog.TAG, StringBuilder().append(strings.StringDecryptor.decrypt("", "")).append(response1).toString())

        // A malformed or empty body yields null, which falls into the 500007 branch instead of
        // throwing.
        val ackResponse = runCatching { Gson().fromJson(response1, AckResponse::class.java) }.getOrNull()
        if (ackResponse?.code == 200) {
            CoroutineScope(Dispatchers.Main).launch {
                notifyAckPurchased()
            }

            AnalyticsHelper.trackEvent(0, ackId, "", true)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                AdTaskLauncher.ackPurchase(
                    response.code,
                    BillingCode.getMessageByCode(500007),
                    500007,
                    ackId
                )
            }
        }
    }
}
