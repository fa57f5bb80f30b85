/*
 * Turns the reply to a billing upload request into a call of the four-argument callback, using
 * billing codes to describe the outcome. A transport failure is retried once by enqueuing the same
 * request again with this same callback object; a second failure is reported. A non-success HTTP
 * status goes to the status reporter. A successful body is parsed as JSON, and its code field
 * selects the reporter or callback that runs. Every report is launched in a coroutine on the main
 * dispatcher.
 */
package ads.purchase

import ad.core.EncryptedStringAppender
import app.util.DebugLog
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.bean.DataCheckResponse
import com.google.gson.Gson
import java.io.IOException
import java.util.Locale
import kotlin.jvm.functions.Function4
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

internal class ResponseCallback(
    private val request: Request,
    private val callback: (Boolean, Int, String?, Boolean) -> Boolean
) : Callback {

    /**
     * The retry enqueues this same object, so the count carries over to the second attempt and
     * caps retries at one.
     */
    private var retryCount = 0

    override fun onFailure(call: Call, e: IOException) {
        // One retry before the failure is reported
        if (retryCount < 1) {
            retryCount++
            AdTaskLauncher.httpClient.newCall(request).enqueue(this)
        } else {
            CoroutineScope(Dispatchers.Main).launch {
                reportException(callback, e)
            }
        }
    }

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) {
            CoroutineScope(Dispatchers.Main).launch {
                responseCodeReporter(response, callback)
            }
            response.close()
            return
        }

        // Reads the whole body once; a missing body gives null, which Gson returns as a null
        // result.
        val bodyString = response.body?.string()
        val logMsg = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), bodyString)
        DebugLog.debug(DebugLog.TAG, logMsg)
        // Malformed JSON yields null instead of throwing, so the when below falls to its else
        // branch with a null code.
        val parsed = runCatching { Gson().fromJson(bodyString, DataCheckResponse::class.java) }.getOrNull()

        when (parsed?.code) {
            200 -> CoroutineScope(Dispatchers.Main).launch {
                dataCheckCallbackTask(callback, parsed)
            }

            3001 -> CoroutineScope(Dispatchers.Main).launch {
                errorReporter130007(response, callback)
            }

            3002 -> CoroutineScope(Dispatchers.Main).launch {
                AdTaskLauncher.invokeCallbackOnMain(
                    response.code, callback, 130008,
                    BillingCode.getMessageByCode(130008)
                )
            }

            3003 -> CoroutineScope(Dispatchers.Main).launch {
                AdTaskLauncher.invokeCallbackOnMain(
                    response.code, callback, 130009,
                    BillingCode.getMessageByCode(130009)
                )
            }

            0 -> CoroutineScope(Dispatchers.Main).launch {
                errorReporter130006(response, callback)
            }

            else -> CoroutineScope(Dispatchers.Main).launch {
                // Any code not listed above, including null from an unparsable body, is reported
                // as 130010 with that code formatted into the message.
                AdTaskLauncher.invokeCallbackOnMain(
                    response.code,
                    callback,
                    130010,
                    String.format(Locale.ENGLISH, BillingCode.getMessageByCode(130010), parsed?.code)
                )
            }
        }
    }
}
