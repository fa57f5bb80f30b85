/*
 * Declares the callbacks a host implements to learn the outcome of ad display, product and
 * purchase queries, purchase acknowledgement, review prompts, push tokens and clicks, and remote
 * configuration loading.
 */
package com.example.ad_lib.sdk

import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo

interface WCommercialSDKCallBack {
    /**
     * Reward-video callbacks default actualAdType to 1 and interstitial callbacks default it to 2,
     * so callers may omit it; banner, native and splash callbacks take no such argument.
     */
    fun onRewardVideoFinish(actualAdType: Int = 1)
    fun onRewardVideoClose(actualAdType: Int = 1)
    fun onRewardVideoShow(actualAdType: Int = 1)
    fun onRewardVideoShowFail(msg: String?, actualAdType: Int = 1)
    fun onInterstitialShow(actualAdType: Int = 2)
    fun onInterstitialShowFail(msg: String?, actualAdType: Int = 2)
    fun onInterstitialClose(actualAdType: Int = 2)
    fun onBannerShow()
    fun onBannerShowFail(msg: String?)
    fun onBannerRemoved()
    fun onNativeShow()
    fun onNativeShowFail(msg: String?)
    fun onNativeRemoved()
    fun onSplashShow()
    fun onSplashShowFail(msg: String?)
    fun onSplashClose()

    fun onProductsFetched(productList: List<ProductInfo>)

    fun onPurchasedProductsFetched(productType: ProductType, purchases: List<PurchaseInfo>)

    fun onPurchaseFail(productId: String, errorCode: Int, errorTypeName: String, errorMsg: String)

    fun onPurchaseSuccess(purchases: PurchaseInfo)

    fun onUnAckPurchaseListFetched(unAckPurchaseList: List<UnAckOrderBean>)

    fun onAckPurchaseCallBack(isSuccess: Boolean, errorMsg: String?)

    fun onReviewTriggerFail(errorMsg: String)
    /**
     * This is the only member with a default body, so implementers may leave it out; every other
     * callback must be implemented.
     */
    fun onAdjustCallBack(isSuccess: Boolean) {}

    fun onFCMTokenCallBack(isSuccess: Boolean, token: String?, errorMsg: String?)
    fun onBMSConfigCallBack(isSuccess: Boolean, configJsonStr: String?)

    fun onPushMessageClick(pushId: String)
}
