/*
 * Finishes a purchase by passing its receipt data, price and request id, together with a result
 * callback, to UploadRequestLambda. When that callback fires, the outcome is recorded in
 * SharedPrefs and the follow-up work is posted to the main thread. A success is routed by product
 * type: consumables are cached and reported, while non-consumables and subscriptions are also
 * added once per product id to PurchaseTracker's lists. A failure becomes a CONSUME_ERROR
 * BillingResponse, and each handler does nothing unless the BillingManager has a callback.
 */
package billing

import ad.core.AdsSdkHub
import ad.core.EncryptedStringAppender
import ads.purchase.UploadRequestLambda
import android.os.Handler
import android.os.Looper
import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.SharedPrefs
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import strings.StringDecryptor

/**
 * purchaseInfo, sdkConfig and currencyCode must be non-null when invoke runs, and billingManager
 * and productInfo when the result callback runs, because each one is unwrapped with !!.
 */
class PurchaseFlow(
    val purchaseInfo: PurchaseInfo?,
    val sdkConfig: SDKConfig?,
    val productType: Int,
    val dollarPrice: String?,
    val price: Double,
    val currencyCode: String?,
    val requestId: String,
    val productInfo: ProductInfo?,
    val billingManager: BillingManager?,
    val makePost: Boolean
) {
    companion object {
        /**
         * Runs on the main thread after a consumable succeeds. It caches the purchase under its
         * token, stores true under a key built from the product id, and notifies AdsSdkHub and
         * analytics. It calls trackPurchase with false and 0 only when trackingEnabled is false;
         * otherwise it logs the receipt JSON.
         */
        private fun handleConsumableSuccess(
            billingManager: BillingManager,
            purchaseInfo: PurchaseInfo,
            trackingEnabled: Boolean,
            requestId: String,
            isNewPurchase: Boolean
        ) {
            if (billingManager.callback != null) {
                DebugLog.debug(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + purchaseInfo.getProduct()
                        + StringDecryptor.decrypt("", "") + trackingEnabled
                )

                PurchaseTracker.sessionCache.put(purchaseInfo.getPurchaseToken(), purchaseInfo)
                var key: String = purchaseInfo.getProduct()
                key =
                    EncryptedStringAppender.appendEncryptedToString("", "", java.lang.StringBuilder(), key)
                SharedPrefs.getInstance().put(key, true)

                AdsSdkHub.callBack?.onPurchaseSuccess(purchaseInfo)
                AnalyticsHelper.trackBooleanValueEvent(
                    isNewPurchase,
                    purchaseInfo.getProduct(),
                    requestId
                )

                if (!trackingEnabled) {
                    PurchaseTracker.trackPurchase(purchaseInfo, false, 0, requestId)
                } else {
                    DebugLog.error(
                        DebugLog.TAG,
                        StringDecryptor.decrypt("", "") + purchaseInfo.getOriginalJson()
                    )
                }
            }
        }

        /**
         * Follows the same sequence as handleConsumableSuccess, but first appends the purchase to
         * productList for NON_CONSUMABLE or to purchaseList for SUBSCRIPTION, unless the list
         * already holds that product id. Any other type skips the list and preference steps but is
         * still cached and reported.
         */
        private fun handleNonConsumableSuccess(
            billingManager: BillingManager,
            purchaseInfo: PurchaseInfo,
            trackingEnabled: Boolean,
            requestId: String,
            isNewPurchase: Boolean
        ) {
            if (billingManager.callback != null) {
                DebugLog.debug(
                    StringDecryptor.decrypt("", ""),
                    StringDecryptor.decrypt("", "") + purchaseInfo.getProduct()
                        + StringDecryptor.decrypt("", "") + trackingEnabled
                )

                if (purchaseInfo.getSkuProductType() == SkuProductType.NON_CONSUMABLE) {
                    var alreadyRestored = false
                    // The scan stops at the first matching product id; for example, with a list
                    // holding A and B, an incoming B sets alreadyRestored and nothing is added.
                    val iterator1: Iterator<*> = PurchaseTracker.productList.iterator()
                    while (true) {
                        if (!iterator1.hasNext()) break
                        val restoredPurchase = iterator1.next() as PurchaseInfo
                        if (restoredPurchase.getProduct() == purchaseInfo.getProduct()) {
                            alreadyRestored = true
                            break
                        }
                    }
                    if (!alreadyRestored) {
                        PurchaseTracker.productList.add(purchaseInfo)
                    }
                    val key: String = purchaseInfo.getProduct()
                    SharedPrefs.getInstance()
                        .put(EncryptedStringAppender.appendEncryptedToString("", "", java.lang.StringBuilder(), key), true)
                } else if (purchaseInfo.getSkuProductType() == SkuProductType.SUBSCRIPTION) {
                    var alreadyRestored = false
                    val iterator2: Iterator<*> = PurchaseTracker.purchaseList.iterator()
                    while (true) {
                        if (!iterator2.hasNext()) break
                        val restoredPurchase = iterator2.next() as PurchaseInfo
                        if (restoredPurchase.getProduct() == purchaseInfo.getProduct()) {
                            alreadyRestored = true
                            break
                        }
                    }
                    if (!alreadyRestored) {
                        PurchaseTracker.purchaseList.add(purchaseInfo)
                    }
                    val key: String = purchaseInfo.getProduct()
                    SharedPrefs.getInstance()
                        .put(EncryptedStringAppender.appendEncryptedToString("", "", java.lang.StringBuilder(), key), true)
                }

                PurchaseTracker.sessionCache.put(purchaseInfo.getPurchaseToken(), purchaseInfo)
                AdsSdkHub.callBack?.onPurchaseSuccess(purchaseInfo)
                AnalyticsHelper.trackBooleanValueEvent(
                    isNewPurchase,
                    purchaseInfo.getProduct(),
                    requestId
                )

                if (!trackingEnabled) {
                    PurchaseTracker.trackPurchase(purchaseInfo, false, 0, requestId)
                } else {
                    DebugLog.error(
                        DebugLog.TAG,
                        StringDecryptor.decrypt("", "") + purchaseInfo.getOriginalJson()
                    )
                }
            }
        }

        /**
         * Sends a CONSUME_ERROR BillingResponse with the upload's message and code to
         * BillingEventListener.dispatchError, but only if the manager has a callback when the
         * posted task runs.
         */
        private fun reportConsumeError(
            billingManager: BillingManager,
            errorMessage: String?,
            responseCode: Int
        ) {
            if (billingManager.callback != null) {
                BillingEventListener.dispatchError(
                    billingManager,
                    BillingResponse(
                        ErrorType.CONSUME_ERROR,
                        errorMessage,
                        responseCode
                    )
                )
            }
        }

        /** Stores the request id for the purchase token and dispatches the upload result on the main thread. */
        private fun launchPurchase(
            purchaseInfo: PurchaseInfo,
            requestId: String,
            productInfo: ProductInfo?,
            billingManager: BillingManager,
            isNewPurchase: Boolean,
            newPurchase: Boolean,
            responseCode: Int,
            errorMessage: String?,
            trackingEnabled: Boolean
        ): Boolean {
            // The token is mapped to the request id before the outcome is checked, so this pairing
            // is stored for failures as well as successes.
            SharedPrefs.getInstance()
                .put(
                    StringDecryptor.decrypt("", "") + purchaseInfo.getPurchaseToken(),
                    requestId
                )
            // An empty string is written under a product-derived key on every outcome; a null
            // productInfo throws here, before any handler is posted.
            SharedPrefs.getInstance().put(
                StringDecryptor.decrypt("", "") + productInfo!!.product,
                ""
            )
            // newPurchase is the upload callback's first value: true selects the success handlers
            // and false the error report, while isNewPurchase is makePost and only reaches
            // analytics.
            if (newPurchase) {
                if (purchaseInfo.getSkuProductType() == SkuProductType.CONSUMABLE) {
                    val suspend = BillingManager.logTag
                    // 切换到主线程处理消耗结果并触发异步调用
                    Handler(Looper.getMainLooper()).post {
                        handleConsumableSuccess(
                            billingManager,
                            purchaseInfo,
                            trackingEnabled,
                            requestId,
                            isNewPurchase
                        )
                    }
                } else {
                    // 对于非消耗型商品，直接回调
                    val suspend = BillingManager.logTag
                    // 切换到主线程触发异步调用
                    Handler(Looper.getMainLooper()).post {
                        handleNonConsumableSuccess(
                            billingManager,
                            purchaseInfo,
                            trackingEnabled,
                            requestId,
                            isNewPurchase
                        )
                    }
                }
            } else {
                // The message is logged on the calling thread, while the error dispatch waits for
                // the main looper.
                val errorDescriptor = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), errorMessage)
                val suspend = BillingManager.logTag
                billingManager.logDebug(errorDescriptor)
                // 切换到主线程处理消耗结果并触发异步调用
                Handler(Looper.getMainLooper()).post {
                    reportConsumeError(
                        billingManager,
                        errorMessage,
                        responseCode
                    )
                }
            }
            // The value is true on every path, so it carries no outcome; results reach listeners
            // only through the posted handlers.
            return true
        }
    }

    /**
     * Records the product as currentProductId, then builds a callback that forwards the upload
     * result into launchPurchase along with this flow's fields, and passes it to
     * UploadRequestLambda with the app id, receipt, signature, type, prices and request id.
     */
    suspend operator fun invoke() {
        PurchaseTracker.currentProductId = purchaseInfo!!.product
        val appId = sdkConfig!!.requestConfig.app_id
        val originalJson = purchaseInfo.originalJson
        val signature = purchaseInfo.signature
        val product2 = purchaseInfo.product
        // Argument order matters: (z, i, str, z2) become newPurchase, responseCode, errorMessage
        // and trackingEnabled. For example, (true, 0, null, false) reaches the success handler
        // and, if a callback is set, trackPurchase.
        val uploadRequestFunction: (Boolean, Int, String?, Boolean) -> Boolean = { z, i, str, z2 -> launchPurchase(purchaseInfo, requestId, productInfo, billingManager!!, makePost, z, i, str, z2) }
        UploadRequestLambda(appId, uploadRequestFunction, originalJson, signature, productType, product2, dollarPrice, price, currencyCode!!, requestId)
    }
}
