/*
 * Turns a billing error into user feedback and reports. Responses of type BILLING_ERROR end after
 * the debug log. For other types with a current product id, the status is checked through
 * ParamGuard, and the error is tracked with product, status, code and message when analytics is
 * initialized. A toast is shown next, then the host's onPurchaseFail is called and loading UI is
 * scheduled to hide.
 */
package billing

import ad.core.AdsSdkHub
import ad.core.ParamGuard
import android.text.TextUtils
import android.widget.Toast
import app.util.AnalyticsHelper
import app.util.DebugLog
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.models.BillingResponse
import org.json.JSONException
import org.json.JSONObject
import strings.StringDecryptor

object BillingEventListener {
    /**
     * Handles billing errors and notifies the callback.
     */
    fun dispatchError(billingManager: BillingManager, response: BillingResponse) {
        DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + response.errorType + StringDecryptor.decrypt("", "") + response.responseCode + StringDecryptor.decrypt("", "") + response.debugMessage)

        // This early return skips the toast, onPurchaseFail and the hiding of loading UI for this
        // error type.
        if (ErrorType.BILLING_ERROR == response.errorType) return

        val productId = PurchaseTracker.currentProductId
        if (productId != null) {
            val status = response.errorType.toString()
            val errorCode = response.responseCode
            val message = response.debugMessage

            ParamGuard.require(productId, StringDecryptor.decrypt("", ""), "", "", status)

            if (AnalyticsHelper.initialized) {
                val props = JSONObject()
                try {
                    props.put(StringDecryptor.decrypt("", ""), productId)
                    props.put(StringDecryptor.decrypt("", ""), status)
                    props.put(StringDecryptor.decrypt("", ""), errorCode)
                    props.put(StringDecryptor.decrypt("", ""), message)

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                AnalyticsHelper.getSdk()?.track(StringDecryptor.decrypt("", ""), props)
            }
        }

        // Code 130009 shows no toast. Otherwise the debug message is preferred, and the error type
        // name is shown only when the message is empty; blank text shows nothing.
        if (response.responseCode != 130009) {
            if (TextUtils.isEmpty(response.debugMessage)) {
                if (response.errorType.toString().isNotBlank()) {
                    Toast.makeText(AdsSdkHub.application, response.errorType.toString(), Toast.LENGTH_SHORT).show()
                }
            } else {
                if (response.debugMessage.isNotBlank()) {
                    Toast.makeText(AdsSdkHub.application, response.debugMessage, Toast.LENGTH_SHORT).show()
                }
            }
        }

        // The product id is read again, and an unset id is reported as an empty string.
        AdsSdkHub.callBack?.onPurchaseFail( PurchaseTracker.currentProductId ?:"", response.responseCode, response.errorType.toString(), response.debugMessage )
        AdsSdkHub.scheduleHideLoading()
    }
}
