package ads.purchase

import ad.core.AdManager2 as AdManager

suspend fun notifyAckPurchased() {
    val ctx = AdManager.application
    AdManager.callBack?.onAckPurchaseCallBack(true, null)
}
