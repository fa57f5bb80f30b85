/*
 * Relays failed ad and purchase outcomes from coroutines to listeners on the main thread, and
 * holds a shared OkHttp client and JSON media type for network calls. Each suspend function logs
 * on the caller's dispatcher, then switches to Dispatchers.Main only to invoke its listener, so
 * listeners may touch UI state. Listeners come from AdsSdkHub.callBack, the settable
 * reportCallback field, or a passed-in lambda. Pending purchases are read from
 * PurchaseTracker.sessionCache.
 */
package ads.purchase

import ad.core.AdsSdkHub
import ad.core.EncryptedAppender
import ad.core.EncryptedStringAppender
import app.util.AnalyticsHelper
import app.util.DebugLog
import billing.PurchaseTracker
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import strings.StringDecryptor
import java.util.concurrent.TimeUnit

/**
 * Helper class for launching async operations via coroutines.
 */
object AdTaskLauncher {
    init {
        // String constants decoded at load; the results are not kept.
        StringDecryptor.decrypt("", "")
        StringDecryptor.decrypt("", "")
        StringDecryptor.decrypt("", "")
        StringDecryptor.decrypt("", "")
        StringDecryptor.decrypt("", "")
    }

    @JvmField
    val jsonMediaType: MediaType = StringDecryptor.decrypt("", "").toMediaType()

    /**
     * Each phase may take up to 30 seconds, but callTimeout also caps the whole call, so a
     * 20-second connect leaves at most 10 seconds for writing and reading.
     */
    @JvmField
    val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * When null, reportEvent drops the event; the Boolean returned by the listener is ignored.
     */
    @JvmField
    var reportCallback: ((Boolean, String, Int, String) -> Boolean)? = null

    /**
     * The callback always receives false as its first and last arguments, and its return value is
     * discarded.
     */
    suspend fun invokeCallbackOnMain(type: Int, callback: (Boolean, Int, String?, Boolean) -> Boolean, code: Int, adName: String) {
        var adType = type
        var result = code
        var name = adName
        DebugLog.error(DebugLog.TAG, EncryptedStringAppender.appendEncryptedToString("", "", EncryptedAppender.appendEncrypted("", "", StringBuilder(), adType), name))
        DebugLog.error(DebugLog.TAG, name)
        withContext(Dispatchers.Main) {
            callback(false, result, name, false)
        }
    }

    suspend fun fetchUnAckPurchases(retryCount: Int, reason: String) {
        withContext(Dispatchers.Main) {
            PurchaseTracker.trackingEnabled
            val records = ArrayList<com.example.ad_lib.sdk.bean.UnAckOrderBean>()
            // toList copies the values first, so the loop reads a snapshot rather than the live
            // map view.
            for (token in PurchaseTracker.sessionCache.values.toList()) {
                DebugLog.debug(DebugLog.TAG, StringDecryptor.decrypt("", "") + token.product)
                records.add(UnAckOrderBean(token.purchaseToken, token.product, token.quantity))
            }
            // With no callback set, the list is built and dropped; an empty cache still delivers
            // an empty list.
            AdsSdkHub.callBack?.onUnAckPurchaseListFetched(records)
            DebugLog.error(DebugLog.TAG, StringBuilder().append(StringDecryptor.decrypt("", "")).append(retryCount).append(StringDecryptor.decrypt("", "")).append(reason).toString())
        }
    }

    suspend fun ackPurchase(responseCode: Int, debugMessage: String, errorCode: Int, purchaseToken: String) {
        DebugLog.error(DebugLog.TAG, EncryptedStringAppender.appendEncryptedToString("", "", EncryptedAppender.appendEncrypted("", "", StringBuilder(), errorCode), purchaseToken))
        withContext(Dispatchers.Main) {
            AdsSdkHub.application
            AdsSdkHub.callBack?.onAckPurchaseCallBack(false, purchaseToken)
        }
        // Runs after the main-thread callback returns, back on the caller's dispatcher, with false
        // as the outcome flag.
        AnalyticsHelper.trackEvent(responseCode, debugMessage, purchaseToken, false)
    }

    suspend fun reportEvent(eventType: String, errorCode: Int, data: String) {
        DebugLog.error(DebugLog.TAG, EncryptedStringAppender.appendEncryptedToString("", "", EncryptedAppender.appendEncrypted("", "", StringBuilder(), errorCode), data))
        withContext(Dispatchers.Main) {
            reportCallback?.invoke(false, eventType, errorCode, data)
        }
    }
}
