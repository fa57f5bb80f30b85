/*
 * Reports a successful purchase acknowledgement to the hub callback, if one is registered, with no
 * error detail.
 */
package ads.purchase

import ad.core.AdsSdkHub

suspend fun notifyAckPurchased() {
    val ctx = AdsSdkHub.application
    AdsSdkHub.callBack?.onAckPurchaseCallBack(true, null)
}
