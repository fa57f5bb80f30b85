/*
 * Submits an order for the purchase's product with a type code derived from its product ID, and
 * passes the purchase info, product type and billing manager to a PurchaseResultCallback that
 * handles the outcome.
 */
package billing

import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.PurchaseInfo

/**
 * Purchase job for product purchases.
 */
class ProductPurchaseJob(
    private val purchaseInfo: PurchaseInfo,
    private val productType: ProductType,
    private val billingManager: BillingManager
) {
    suspend fun execute() {
        // The code sent with the order comes from the product ID; the productType field only
        // reaches the callback.
        val productTypeCode = PurchaseTracker.getProductTypeCode(purchaseInfo.product)

        // The submission itself runs on the IO dispatcher.
        ads.purchase.submitOrder(
            productId = purchaseInfo.product,
            productType = productTypeCode,
            callback = billing.PurchaseResultCallback(productType, purchaseInfo, billingManager)
        )
    }
}
