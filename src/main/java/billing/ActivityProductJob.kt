package billing

import android.app.Activity

/**
 * Submits a product ID and reports the result to [OrderResultCallback].
 */
class ActivityProductJob(
    private val productId: String,
    private val billingManager: BillingManager,
    private val activity: Activity
) {
    suspend fun execute() {
        val productTypeCode = PurchaseTracker.getProductTypeCode(productId)

        // The submission itself runs on the IO dispatcher.
        ads.purchase.submitOrder(
            productId = productId,
            productType = productTypeCode,
            callback = OrderResultCallback(
                billingManager,
                activity,
                productId
            )
        )
    }
}
