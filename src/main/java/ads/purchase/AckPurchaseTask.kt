package ads.purchase

import ad.core.AdManager

suspend fun notifyAckPurchased() {
    val ctx = AdManager.application
    AdManager.callBack?.onAckPurchaseCallBack(true, null)
}
