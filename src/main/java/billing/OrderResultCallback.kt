package billing

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.util.AnalyticsHelper
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.BillingResponse

class OrderResultCallback(
    private val billingManager: BillingManager,
    private val activity: Activity,
    private val productId: String
) : (Boolean, String, Int, String) -> Boolean {
    /**
     * @param accepted Whether the submission was accepted; if so the billing flow is launched
     * @param merchantTag Value passed on to analytics
     * @param baseAmount The error code reported when not accepted
     * @param sdkTag The error message reported when not accepted
     */
    override fun invoke(
        accepted: Boolean,
        merchantTag: String,
        baseAmount: Int,
        sdkTag: String
    ): Boolean {
        if (accepted) {
            billingManager.launchBillingFlow(activity, productId)
            AnalyticsHelper.trackEventWithFlags(productId, false, true, merchantTag, 0, "")
        } else {
            AnalyticsHelper.trackEventWithFlags(productId, false, false, merchantTag, baseAmount, sdkTag)

            // ❗ UI MUST be on main thread
            Handler(Looper.getMainLooper()).post {
                if (billingManager.billingClient != null) {
                    BillingEventListener.dispatchError(
                        billingManager,
                        BillingResponse(
                            ErrorType.PLATFORM_ERROR,
                            sdkTag,
                            baseAmount
                        )
                    )
                }
            }
        }
        return true
    }
}
