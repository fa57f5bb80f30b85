/*
 * Handles the outcome of reporting a purchase as a four-argument function. Success forwards the
 * purchase and order id to BillingManager.reportPurchase, and failure posts a PLATFORM_ERROR to
 * the manager's listener on the main thread.
 */
package billing

import android.os.Handler
import android.os.Looper
import app.util.AnalyticsHelper
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.PurchaseInfo
import kotlin.jvm.functions.Function4
import strings.StringDecryptor

class PurchaseResultCallback(
    private val productType: ProductType,
    private val purchaseInfo: PurchaseInfo,
    private val manager: BillingManager
) : (Boolean, String, Int, String) -> Boolean {
    override fun invoke(success: Boolean, orderId: String, responseCode: Int, errorMessage: String): Boolean {
        if (success) {
            // COMBINED purchases skip analytics, and the same test becomes reportPurchase's third
            // argument: COMBINED passes false and any other type passes true.
            if (productType != ProductType.COMBINED) {
                AnalyticsHelper.trackEventWithFlags(
                    purchaseInfo.getProduct(),
                    true,
                    true,
                    orderId,
                    0,
                    ""
                )
            }
            manager.reportPurchase(
                purchaseInfo,
                orderId,
                productType != ProductType.COMBINED
            )
        } else {
            if (productType != ProductType.COMBINED) {
                AnalyticsHelper.trackEventWithFlags(
                    purchaseInfo.getProduct(),
                    false,
                    false,
                    orderId,
                    responseCode,
                    errorMessage
                )
            }
            val suspend = BillingManager.Companion.logTag
            // Posting defers the dispatch, so the callback check in reportPlatformError runs on
            // the main thread after invoke has returned true.
            Handler(Looper.getMainLooper()).post { reportPlatformError(manager, responseCode) }
        }
        return true
    }

    companion object {
        /**
         * Does nothing when the manager has no callback; otherwise the response carries the given
         * response code unchanged.
         */
        private fun reportPlatformError(manager: BillingManager, responseCode: Int) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(
                        ErrorType.PLATFORM_ERROR,
                        StringDecryptor.decrypt("", ""),
                        responseCode
                    )
                )
            }
        }
    }
}
