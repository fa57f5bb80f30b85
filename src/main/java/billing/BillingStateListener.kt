/*
 * Reacts to the Play Billing client's connection results for a BillingManager. A successful setup
 * marks the manager initialized and requests product details for the in-app and subscription lists
 * given at construction. A failed setup or a dropped connection clears the flag and asks the
 * manager to reconnect.
 */
package billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryProductDetailsParams
import java.util.ArrayList
import strings.StringDecryptor

class BillingStateListener(private val manager: BillingManager, private val inAppProducts: ArrayList<QueryProductDetailsParams.Product>, private val subscriptionProducts: ArrayList<QueryProductDetailsParams.Product>)
    : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Cleared before the switch so that only an OK result leaves the manager marked ready;
        // every failure branch keeps it false.
        manager.initialized = false
        when (billingResult.getResponseCode()) {
            BillingClient.BillingResponseCode.OK -> {
                manager.initialized = true
                manager.logDebug(
                    StringDecryptor.decrypt("", "")
                )
                // Each list is queried in its own call, and an empty list is skipped so no request
                // goes out without products.
                if (!inAppProducts.isEmpty()) {
                    manager.queryProductDetails(
                        StringDecryptor.decrypt("", ""), inAppProducts
                    )
                }
                if (!subscriptionProducts.isEmpty()) {
                    manager.queryProductDetails(
                        StringDecryptor.decrypt("", ""), subscriptionProducts
                    )
                }
            }

            // Handled like the else branch apart from its log message; both retry through
            // scheduleReconnect.
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> {
                manager.logDebug(
                    StringDecryptor.decrypt("", "")
                )
                manager.scheduleReconnect()
            }

            else -> {
                manager.logDebug(
                    StringDecryptor.decrypt("", "")
                )
                manager.scheduleReconnect()
            }
        }
        // 实现Google Play服务连接成功回调
    }

    override fun onBillingServiceDisconnected() {
        // A lost connection makes the manager not ready until the next OK setup sets the flag
        // again.
        manager.initialized = false
        manager.logDebug(
            StringDecryptor.decrypt("", "")
        )
        manager.scheduleReconnect()
        // 实现Google Play服务连接断开回调
    }
}
