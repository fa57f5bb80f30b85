/*
 * Reports a purchase as revenue to AnalyticsHelper and to Adjust, taking price and currency from
 * the first pricing phase of the first subscription offer or from the one-time offer. It also maps
 * cached products to type codes and turns a period string into milliseconds using a regex with
 * seven numeric groups, from years down to seconds. The mutable lists and maps at the bottom are
 * shared state filled elsewhere; trackPurchase reads productParams and getProductTypeCode reads
 * productInfoList.
 */
package billing

import ad.core.AdsSdkHub
import app.util.AnalyticsHelper
import app.util.DebugLog
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import android.text.TextUtils
import ads.purchase.NetworkUtils
import strings.StringDecryptor
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

/**
 * Reports purchases to [AnalyticsHelper] and to Adjust, and resolves product type codes
 * and billing period lengths.
 */
object PurchaseTracker {

    fun trackPurchase(purchase: PurchaseInfo, pendAck: Boolean, eventType: Int, requestId: String) {
        var price: Long?
        var currency: String?
        var productType: Int
        if(purchase.skuProductType == SkuProductType.SUBSCRIPTION){
            // Only the first offer's first phase is read; an empty offer or phase list makes
            // get(0) throw rather than yield null.
            price = purchase.productInfo?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceAmountMicros
            currency = purchase.productInfo?.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.priceCurrencyCode
            // The revenue call uses 1 for consumable, 2 for other one-time products and 3 for
            // subscriptions, which differs from the codes returned by getProductTypeCode.
            productType = 3
        }else{
            price = purchase.productInfo?.oneTimePurchaseOfferDetails?.priceAmountMicros
            currency = purchase.productInfo?.oneTimePurchaseOfferDetails?.priceCurrencyCode
            productType = if(purchase.skuProductType == SkuProductType.CONSUMABLE) 1 else 2
        }
        // Prices are in micros, so 4,990,000 micros becomes 4.99 and then 4990.0 after the ×1000;
        // a missing price becomes 0.0.
        AnalyticsHelper.trackRevenue(purchase.orderId,
            purchase.product, purchase.productInfo?.name ?: purchase.product,
            productType, (price?.div(1000000.0) ?: 0.0)*1000, currency ?: StringDecryptor.decrypt("", "")
            ,pendAck,eventType,requestId)

        // The Adjust revenue event is sent only when the config supplies a token that is non-empty
        // after trimming.
        val sk = AdsSdkHub.loadSdkConfig()?.gpConfig?.adjust_event_key?.trim()
        if(!TextUtils.isEmpty(sk)){
            val et = AdjustEvent(sk)
            // Adjust receives the unscaled amount, for example 4.99, not the ×1000 value sent to
            // AnalyticsHelper.
            et.setRevenue((price?.div(1000000.0) ?: 0.0), currency ?: StringDecryptor.decrypt("", ""))
            et.addCallbackParameter(StringDecryptor.decrypt("", ""), purchase.orderId)
            et.addCallbackParameter(StringDecryptor.decrypt("", ""), requestId)
            et.addCallbackParameter(StringDecryptor.decrypt("", ""), purchase.product)
            et.addCallbackParameter(StringDecryptor.decrypt("", ""), purchase.productInfo?.name ?: purchase.product)
            if(productParams.containsKey(purchase.product)){
                et.addCallbackParameter(StringDecryptor.decrypt("", ""), productParams[purchase.product])
            }
            Adjust.trackEvent(et)
        }
        // A second, product-specific Adjust event fires when parsedParams holds a token under the
        // prefixed product key; it carries no revenue.
        val key = StringDecryptor.decrypt("", "") +purchase.product
        NetworkUtils.parsedParams?.let {
            if(it.containsKey(key)){
                val trackEvent = AdjustEvent(it[key])
                Adjust.trackEvent(trackEvent)
            }
        }
    }

    /**
     * Returns at the first name for which FoolTools.isYou is true. An empty list, or one with no
     * match, throws IllegalArgumentException, and a null foolNames does nothing.
     */
    fun checkActivation(){
        AdsSdkHub.foolNames?.apply {
            forEach { item ->
                if(FoolTools.isYou(AdsSdkHub.application, item.trim())){
                    DebugLog.debug(DebugLog.TAG,
            StringDecryptor.decrypt("", ""))

                    return
                }
            }
            throw IllegalArgumentException(StringDecryptor.decrypt("", ""))
        }
    }

    fun getProductTypeCode(purchaseToken: String): Int{
        // Matches purchaseToken against ProductInfo.product; an unknown product yields null and
        // gets the same code, 1, as a consumable.
        val productType =  productInfoList.firstOrNull { it.product == purchaseToken }?.skuProductType
        return when(productType){
            SkuProductType.SUBSCRIPTION-> {2}
            null, SkuProductType.CONSUMABLE->{1}
            else-> 3
        }
    }

    fun parseDurationMillis(input: String?): Long {
        if (input.isNullOrEmpty()) {
            // A null or empty input defaults to 30 days, which is 2,592,000,000 ms.
            return 30 * 24 * 3600 * 1000L
        }

        val regex = Regex(StringDecryptor.decrypt("", ""))

        val match = regex.matchEntire(input)

        var years = 0
        var months = 0
        var weeks = 0
        var days = 0
        var hours = 0
        var minutes = 0
        var seconds = 0

        // An input that does not match leaves every unit at zero and returns 0 ms, unlike the
        // 30-day default. A group that did not match gives an empty string, which becomes 0.
        if (match != null) {
            years = match.groupValues[1].toIntOrNull() ?: 0
            months = match.groupValues[2].toIntOrNull() ?: 0
            weeks = match.groupValues[3].toIntOrNull() ?: 0
            days = match.groupValues[4].toIntOrNull() ?: 0
            hours = match.groupValues[5].toIntOrNull() ?: 0
            minutes = match.groupValues[6].toIntOrNull() ?: 0
            seconds = match.groupValues[7].toIntOrNull() ?: 0
        }

        // Years count as 365 days and months as 30, so months=1 and weeks=1 give 37 days, or
        // 3,196,800,000 ms.
        val totalDays = years * 365 + months * 30 + weeks * 7 + days

        val duration = Duration.ofDays(totalDays.toLong())
            .plusHours(hours.toLong())
            .plusMinutes(minutes.toLong())
            .plusSeconds(seconds.toLong())
        return duration.toMillis()
    }

    var trackingEnabled = false
    var initialized = false
    /**
     * Reading listener before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var listener: BillingManager

    val productList = arrayListOf<PurchaseInfo>()
    val purchaseList = arrayListOf<PurchaseInfo>()
    val productInfoList = arrayListOf<ProductInfo>()
    val productParams = HashMap<String,String>()
    val productCache: HashMap<Any, Any> = HashMap<Any, Any>()

    /**
     * Only sessionCache is a concurrent map; the lists and maps above have no synchronisation.
     */
    val sessionCache: ConcurrentHashMap<String, PurchaseInfo> = ConcurrentHashMap<String, PurchaseInfo>()
    var currentProductId: String? = null

}
