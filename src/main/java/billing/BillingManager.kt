/*
 * Wraps a Play Billing client that connects, loads product details for consumable, non-consumable
 * and subscription ids, queries owned purchases, launches purchases and turns billing results into
 * callbacks. Construction builds the client, and connect() builds the product queries and starts
 * the connection. After a successful setup, queryProductDetails fills productInfos; each details
 * response posts onProductsFetched to the main thread and calls queryPurchases. Results of
 * purchase queries and of the purchase listener both pass through handlePurchases. It maps them to
 * PurchaseInfo, posts onPurchasesFetched or onPurchasesUpdated, and hands unacknowledged purchases
 * to ProductPurchaseJob or reportPurchase. Errors are posted to the main looper through the
 * companion's notify methods, and state is shared with PurchaseTracker, SharedPrefs and AdsSdkHub.
 */
package billing

import ad.core.AdsSdkHub
import ad.core.EncryptedStringAppender
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.util.AnalyticsHelper
import app.util.DebugLog
import app.util.SharedPrefs
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.example.ad_lib.sdk.bean.BillingCode
import com.example.ad_lib.sdk.enums.ErrorType
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.enums.SupportState
import com.example.ad_lib.sdk.models.BillingResponse
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import com.google.common.collect.ImmutableList
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import strings.StringDecryptor

class BillingManager(application: Application) {

    /**
     * Set to true only when startConnection reports OK and never reset in this class, so after a
     * disconnect it is billingClient.isReady that makes isBillingReady turn false.
     */
    @JvmField var initialized = false
    /**
     * Built once by initBillingClient from the init block; every use goes through ?., so a null
     * client makes those calls do nothing instead of failing.
     */
    @JvmField var billingClient: BillingClient? = null
    /**
     * Every notify method and the onProductsFetched, onPurchasesFetched and onPurchasesUpdated
     * handlers return early while this is null, so errors and fetch results are dropped until a
     * listener is set.
     */
    @JvmField var callback: BillingEventListener? = null


    /**
     * Id lists read by connect() and toProductInfo; a one-time product whose id is in
     * consumableIds is classed CONSUMABLE and any other is NON_CONSUMABLE, while a null list just
     * contributes no products.
     */
    @JvmField var nonConsumableIds: ArrayList<String>? = null
    @JvmField var consumableIds: ArrayList<String>? = null
    @JvmField var subscriptionIds: ArrayList<String>? = null



    /**
     * Accumulates every product added by connect() and is never cleared in this class, so the
     * duplicate check in connect() also counts products from earlier calls.
     */
    @JvmField val queryParams = ArrayList<QueryProductDetailsParams.Product>()
    /**
     * Product details appended by each successful details response and searched by id in
     * launchBillingFlow, handlePurchases and ensureProductLoaded; isBillingReady needs it to be
     * non-empty.
     */
    @JvmField val productInfos = ArrayList<ProductInfo>()
    /**
     * Every PurchaseInfo built by handlePurchases is appended here, with no de-duplication across
     * repeated queries.
     */
    @JvmField val purchaseInfos = ArrayList<PurchaseInfo>()
    @JvmField var loggingEnabled: Boolean = false
    /**
     * Upper bound for the reconnect delay: 15 minutes, which is 900,000 ms.
     */
    private val BILLING_CONNECT_DELAY_MS = TimeUnit.MINUTES.toMillis(15)

    /**
     * Registers onPurchaseUpdated as the purchase listener, so the outcome of every
     * launchBillingFlow call arrives there; pending purchases are enabled for one-time products
     * only.
     */
    fun initBillingClient(application: Application) {
        billingClient = BillingClient.newBuilder( application)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder()
                    .enableOneTimeProducts()
                    .build()
            )
            .setListener { billingResult: BillingResult, list: List<Purchase>? ->
                onPurchaseUpdated(
                    billingResult,
                    list
                )
            }
            .build()
    }




    /**
     * The prompt is passed through unchanged, so onProductDetailsResponse can tell which category
     * the list belonged to and which purchases to query afterwards. Nothing is sent when
     * billingClient is null.
     */
    fun queryProductDetails(
        prompt: String,
        productList: ArrayList<QueryProductDetailsParams.Product>
    ) {
        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()
        billingClient?.queryProductDetailsAsync(
            queryProductDetailsParams
        ) { billingResult: BillingResult, list: List<ProductDetails> ->
            onProductDetailsResponse(
                prompt, productList, billingResult, list
            )
        }
    }


    fun launchBillingFlow(activity: Activity, productId: String) {
        // Only products whose details were already loaded can be bought; an unknown id just logs
        // and returns without any callback.
        val productResult = productInfos.firstOrNull { it.product == productId }
        if (productResult != null) {
            val productDetails = productResult.productDetails
            val productDetailsParamsList: ImmutableList<BillingFlowParams.ProductDetailsParams>
            // The offer-token branch needs both a product type matching the StringDecryptor value
            // and a non-null subscriptionOfferDetails list; everything else is sent without a
            // token.
            if (productDetails.productType == StringDecryptor.decrypt("", "") && productDetails.subscriptionOfferDetails != null) {
                val productDetailsParams: BillingFlowParams.ProductDetailsParams.Builder =
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                // Only the first offer's token is sent, and a null token becomes an empty string.
                val offerToken = productDetails.subscriptionOfferDetails?.get(0)?.offerToken ?: ""
                productDetailsParamsList = ImmutableList.of(
                    productDetailsParams.setOfferToken(offerToken).build()
                )
            } else {
                productDetailsParamsList = ImmutableList.of(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails).build()
                )
            }
            // One product per flow; the BillingResult returned by launchBillingFlow is ignored,
            // and the outcome arrives later through onPurchaseUpdated.
            val billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build()
            billingClient?.launchBillingFlow(activity, billingFlowParams)
        } else {
            logDebug(StringDecryptor.decrypt("", ""))
        }
    }

    companion object {
        @JvmField
        val logTag: String = StringDecryptor.decrypt("", "")

        /**
         * Posted by ensureProductLoaded when billing is not ready and by connect() when setup
         * reports BILLING_UNAVAILABLE; it sends code 100000.
         */
        @JvmStatic
        fun notifyClientNotReady(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.CLIENT_NOT_READY, BillingCode.getMessageByCode(100000), 100000)
                )
            }
        }

        /**
         * Used by startPurchase when its own feature check sees SERVICE_DISCONNECTED;
         * launchPurchase uses notifyClientDisconnectedAlt, which sends the same code 110000.
         */
        @JvmStatic
        fun notifyClientDisconnected(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.CLIENT_DISCONNECTED, BillingCode.getMessageByCode(110000), 110000)
                )
            }
        }

        @JvmStatic
        fun notifyClientDisconnectedAlt(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.CLIENT_DISCONNECTED, BillingCode.getMessageByCode(110000), 110000)
                )
            }
        }

        /**
         * The message for code 120000 is a format template that receives the missing product id;
         * Locale.ENGLISH keeps the formatting independent of the device locale.
         */
        @JvmStatic
        fun notifyProductNotExist(manager: BillingManager, productId: String) {
            if (manager.callback != null) {
                val type = ErrorType.PRODUCT_NOT_EXIST
                val message = String.format(Locale.ENGLISH, BillingCode.getMessageByCode(120000), productId)
                BillingEventListener.dispatchError(manager, BillingResponse(type, message, 120000))
            }
        }

        @JvmStatic
        fun notifyUserCanceled(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.USER_CANCELED, BillingCode.getMessageByCode(140000), 140000)
                )
            }
        }

        @JvmStatic
        fun notifyServiceUnavailable(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.SERVICE_UNAVAILABLE, BillingCode.getMessageByCode(150000), 150000)
                )
            }
        }

        @JvmStatic
        fun notifyBillingUnavailable(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.BILLING_UNAVAILABLE, BillingCode.getMessageByCode(160000), 160000)
                )
            }
        }

        @JvmStatic
        fun notifyItemUnavailable(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.ITEM_UNAVAILABLE, BillingCode.getMessageByCode(170000), 170000)
                )
            }
        }

        @JvmStatic
        fun notifyDeveloperError(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.DEVELOPER_ERROR, BillingCode.getMessageByCode(180000), 180000)
                )
            }
        }

        @JvmStatic
        fun notifyError(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.ERROR, BillingCode.getMessageByCode(190000), 190000)
                )
            }
        }

        @JvmStatic
        fun notifyItemAlreadyOwned(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.ITEM_ALREADY_OWNED, BillingCode.getMessageByCode(200000), 200000)
                )
            }
        }

        @JvmStatic
        fun notifyNetworkError(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.NETWORK_ERROR, BillingCode.getMessageByCode(230000), 230000)
                )
            }
        }

        /**
         * The three FEATURE_NOT_SUPPORTED variants send identical responses with code 240000; this
         * one is called from onPurchaseUpdated, Alt from startPurchase and Alt2 from
         * launchPurchase.
         */
        @JvmStatic
        fun notifyFeatureNotSupported(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.FEATURE_NOT_SUPPORTED, BillingCode.getMessageByCode(240000), 240000)
                )
            }
        }

        @JvmStatic
        fun notifyFeatureNotSupportedAlt(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.FEATURE_NOT_SUPPORTED, BillingCode.getMessageByCode(240000), 240000)
                )
            }
        }

        @JvmStatic
        fun notifyFeatureNotSupportedAlt2(manager: BillingManager) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(
                    manager,
                    BillingResponse(ErrorType.FEATURE_NOT_SUPPORTED, BillingCode.getMessageByCode(240000), 240000)
                )
            }
        }

        /**
         * Fallback for response codes that onPurchaseUpdated has no branch for; the
         * BillingResponse wraps the raw BillingResult instead of a fixed code.
         */
        @JvmStatic
        fun notifyBillingError(manager: BillingManager, billingResult: BillingResult) {
            if (manager.callback != null) {
                BillingEventListener.dispatchError(manager, BillingResponse(ErrorType.BILLING_ERROR, billingResult))
            }
        }

        /**
         * Static entry point that the delayed runnable in scheduleReconnect calls to run connect()
         * again.
         */
        @JvmStatic
        fun connectBilling(manager: BillingManager) {
            manager.connect()
        }
    }

    /**
     * Current reconnect delay. It starts at 1,000 ms, doubles on each scheduleReconnect call, and
     * is set straight to the 15-minute cap after a successful setup.
     */
    @JvmField var retryDelayMillis = 1000L


    /**
     * Each error code maps to one notify method, posted to the main looper so the callback runs on
     * the UI thread. OK with a purchase list goes to handlePurchases as COMBINED with
     * alwaysUpdatePurchaseList false, which ends in onPurchasesUpdated.
     */
    fun onPurchaseUpdated(
        billingResult: BillingResult,
        purchases: List<Purchase>?
    ) {
        when (billingResult.responseCode) {
            BillingResponseCode.USER_CANCELED -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyUserCanceled(this) }
            }
            BillingResponseCode.SERVICE_UNAVAILABLE -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyServiceUnavailable(this) }
            }
            BillingResponseCode.BILLING_UNAVAILABLE -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyBillingUnavailable(this) }
            }
            BillingResponseCode.ITEM_UNAVAILABLE -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyItemUnavailable(this) }
            }
            BillingResponseCode.DEVELOPER_ERROR -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyDeveloperError(this) }
            }
            BillingResponseCode.ERROR -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyError(this) }
            }
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                logDebug(StringDecryptor.decrypt("", "") + billingResult.responseCode)
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyItemAlreadyOwned(this) }
            }
            // OK with a null purchase list produces no callback at all.
            BillingResponseCode.OK -> if (purchases != null) {
                logDebug(StringDecryptor.decrypt("", ""))
                handlePurchases(ProductType.COMBINED, purchases, false)
            }
            // A disconnection reported here only logs; reconnecting is left to the connection
            // listener set up in connect().
            BillingResponseCode.SERVICE_DISCONNECTED -> {
                logDebug(StringDecryptor.decrypt("", ""))
            }
            // NETWORK_ERROR and FEATURE_NOT_SUPPORTED are notified without writing a log line.
            BillingResponseCode.NETWORK_ERROR -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyNetworkError(this) }
            }
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyFeatureNotSupported(this) }
            }
            else -> {
                // Any code without its own branch is logged together with its BillingResponse and
                // sent through notifyBillingError.
                logDebug(StringDecryptor.decrypt("", "") + BillingResponse(ErrorType.BILLING_ERROR, billingResult))
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyBillingError(this, billingResult) }
            }
        }
    }

    /**
     * Handles the details for one category. Non-OK results and empty lists only log and leave
     * productInfos unchanged, so isBillingReady stays false if no category ever returns products.
     */
    fun onProductDetailsResponse(
        prompt: String,
        productList: List<QueryProductDetailsParams.Product>,
        billingResult: BillingResult,
        productDetailsList: List<ProductDetails>
    ) {
        val responseCode = billingResult.responseCode
        if (responseCode == BillingResponseCode.OK) {
            if (productDetailsList.isEmpty()) {
                logDebug(StringDecryptor.decrypt("", ""))
                return
            } else {
                // This local shadows the field; only the new batch is converted, appended to
                // this.productInfos and passed on to onProductsFetched.
                val productInfos = productDetailsList.map { productDetails ->
                    toProductInfo(productDetails)
                }
                this.productInfos.addAll(productInfos)
                logDebug(StringDecryptor.decrypt("", "") + productInfos.size)
                // Both known prompts take identical steps; any other prompt throws
                // IllegalStateException inside the billing callback.
                when (prompt) {
                    StringDecryptor.decrypt("", "") -> {
                        val handler = Handler(Looper.getMainLooper())
                        // onProductsFetched is posted to the main looper, while queryPurchases
                        // runs right away on the callback's thread.
                        handler.post { onProductsFetched(prompt, productInfos) }
                        val productIds = productInfos.map { it.product }
                        val productIdsInQueryParam = productList.map { it.zza() }
                        // Purchases are queried only when at least one returned id matches the
                        // zza() value of a requested product; for example, requesting a and b and
                        // getting back only b still triggers the query.
                        if (productIds.any { it in productIdsInQueryParam }) {
                            queryPurchases(prompt)
                        }
                    }
                    StringDecryptor.decrypt("", "") -> {
                        val handler = Handler(Looper.getMainLooper())
                        handler.post { onProductsFetched(prompt, productInfos) }
                        val productIds = productInfos.map { it.product }
                        val productIdsInQueryParam = productList.map { it.zza() }
                        if (productIds.any { it in productIdsInQueryParam }) {
                            queryPurchases(prompt)
                        }
                    }
                    else -> throw IllegalStateException(StringDecryptor.decrypt("", ""))
                }
            }
        } else {
            logDebug(StringDecryptor.decrypt("", ""))
        }
    }

    /**
     * Merges the two categories of product details into PurchaseTracker and forwards them to
     * AdsSdkHub only once both categories have set their flag in productCache.
     */
    fun onProductsFetched(
        prompt: String,
        productList: List<ProductInfo>
    ) {
        if (callback == null) return
        // Each known prompt sets its own productCache flag; an unknown prompt throws before
        // anything is added to the list.
        when (prompt) {
            StringDecryptor.decrypt("", "") -> {
                PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] = true
            }
            StringDecryptor.decrypt("", "") -> {
                PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] = true
            }
            else -> {
                throw IllegalStateException(StringDecryptor.decrypt("", ""))
            }
        }
        // productInfoList is cleared only in ensureProductLoaded, so every fetch appends its batch
        // on top of earlier ones.
        productList.forEach {
            PurchaseTracker.productInfoList.add(it)
        }
        // The flags are never reset in this class, so once both are set, every later fetch of
        // either category forwards the whole accumulated list again.
        if (PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] == true
            && PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] == true) {
            PurchaseTracker.productInfoList.forEach {
                DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + it.product + StringDecryptor.decrypt("", "") + it.skuProductType)
            }
            AdsSdkHub.callBack?.onProductsFetched(PurchaseTracker.productInfoList)
        }
    }

    /**
     * Receives queried purchases through handlePurchases and updates PurchaseTracker and
     * SharedPrefs for INAPP and SUBS. The full unfiltered list, not only the acknowledged entries,
     * is then forwarded to AdsSdkHub.callBack.
     */
    fun onPurchasesFetched(
        type: ProductType,
        purchases: List<PurchaseInfo>
    ) {
        if (callback == null) return
        when (type) {
            ProductType.INAPP -> {
                // The tracked list is rebuilt on each query and holds only acknowledged purchases.
                PurchaseTracker.productList.clear()
                DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + purchases.size)
                for (info in purchases) {
                    DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + info.originalJson)
                    if (info.isAcknowledged) {
                        // Acknowledged one-time purchases are recorded as owned under a
                        // per-product key from EncryptedStringAppender; the SUBS branch reads a
                        // key built the same way.
                        val ownedKey = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), info.product)
                        SharedPrefs.getInstance().put(ownedKey, true)
                        PurchaseTracker.productList.add(info)
                    }
                }
            }
            ProductType.SUBS -> {
                // As with INAPP, the tracked subscription list is rebuilt from acknowledged
                // purchases only, but every purchase still goes through the cycle handling below.
                PurchaseTracker.purchaseList.clear()
                DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + purchases.size)
                for (info in purchases) {
                    DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + info.originalJson)
                    if (info.isAcknowledged) {
                        PurchaseTracker.purchaseList.add(info)
                    }
                    // The try keeps one failing purchase from stopping the loop; the exception is
                    // only printed.
                    try {
                        val cycleCount = info.billingCycleCount
                        // Only a positive billingCycleCount is processed further; zero or negative
                        // counts just log.
                        if (cycleCount > 0) {
                            // each renewal cycle of a purchase is handled only once
                            val cycleKey = StringDecryptor.decrypt("", "") + info.product + '_' + info.purchaseTime + '_' + cycleCount
                            // Missing preferences leave cycleHandled false, so the cycle counts as
                            // new. For example, product p with purchaseTime 1700 and count 3 gives
                            // the prefix followed by p_1700_3, so cycle 4 of the same purchase
                            // gets a new key.
                            var cycleHandled = false
                            val prefs = SharedPrefs.getInstance().getPreferences()
                            if (prefs != null) {
                                cycleHandled = prefs.getBoolean(cycleKey, cycleHandled)
                            }
                            if (!cycleHandled) {
                                DebugLog.debug(
                                    StringDecryptor.decrypt("", ""),
                                    StringDecryptor.decrypt("", "") + info.product + StringDecryptor.decrypt("", "") + cycleCount + StringDecryptor.decrypt("", "")
                                )
                                // The cycle is marked handled before the owned check, so once this
                                // key is written it leads to at most one trackPurchase call or
                                // productKey write.
                                SharedPrefs.getInstance().put(cycleKey, true)
                                val ownedKey = EncryptedStringAppender.appendEncryptedToString("", "", StringBuilder(), info.product)
                                var owned = false
                                val ownedPrefs = SharedPrefs.getInstance().getPreferences()
                                if (ownedPrefs != null) {
                                    owned = ownedPrefs.getBoolean(ownedKey, owned)
                                }
                                // Products already stored as owned are tracked with their cycle
                                // count; others only get a per-product flag in SharedPrefs and are
                                // not tracked here.
                                if (owned) {
                                    PurchaseTracker.trackPurchase(info, true, cycleCount, "")
                                    continue
                                }
                                val productKey = StringDecryptor.decrypt("", "") + info.product
                                SharedPrefs.getInstance().put(productKey, true)
                                DebugLog.debug(
                                    StringDecryptor.decrypt("", ""),
                                    StringDecryptor.decrypt("", "") + info.product + StringDecryptor.decrypt("", "") + cycleCount + StringDecryptor.decrypt("", "")
                                )
                                continue
                            }
                            DebugLog.debug(
                                StringDecryptor.decrypt("", ""),
                                StringDecryptor.decrypt("", "") + info.product + StringDecryptor.decrypt("", "") + cycleCount + StringDecryptor.decrypt("", "")
                            )
                            continue
                        }
                        DebugLog.debug(
                            StringDecryptor.decrypt("", ""),
                            StringDecryptor.decrypt("", "") + info.product + StringDecryptor.decrypt("", "") + cycleCount + StringDecryptor.decrypt("", "")
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            // COMBINED only logs the count and then reaches the shared forward below.
            ProductType.COMBINED -> {
                DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + purchases.size)
            }
        }
        AdsSdkHub.callBack?.onPurchasedProductsFetched(type, purchases)
    }

    /**
     * Handles purchases from the purchase listener: it logs each one and asks AdsSdkHub to
     * schedule hiding its loading state, without touching PurchaseTracker or SharedPrefs.
     */
    fun onPurchasesUpdated(purchases: List<PurchaseInfo>) {
        if (callback == null) return
        DebugLog.debug(StringDecryptor.decrypt("", ""), StringDecryptor.decrypt("", "") + purchases.size)
        for (info in purchases) {
            DebugLog.debug(
                StringDecryptor.decrypt("", ""),
                StringDecryptor.decrypt("", "") + info.product + StringDecryptor.decrypt("", "") + info.quantity +
                    StringDecryptor.decrypt("", "") + info.originalJson + StringDecryptor.decrypt("", "") + info.signature
            )
        }
        AdsSdkHub.scheduleHideLoading()
    }

    /**
     * On OK, the results go to handlePurchases with alwaysUpdatePurchaseList true and end in
     * onPurchasesFetched(INAPP); other codes only log.
     */
    fun onInAppPurchasesResult(
        billingResult: BillingResult,
        purchasesList: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            handlePurchases(ProductType.INAPP, purchasesList, true)
        } else {
            logDebug(StringDecryptor.decrypt("", ""))
        }
    }

    /**
     * Same routing as onInAppPurchasesResult, but tagged SUBS, so onPurchasesFetched runs the
     * renewal-cycle handling.
     */
    fun onSubsPurchasesResult(
        billingResult: BillingResult,
        purchasesList: List<Purchase>
    ) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            handlePurchases(ProductType.SUBS, purchasesList, true)
        } else {
            logDebug(StringDecryptor.decrypt("", ""))
        }
    }


    /**
     * Converts raw purchases into PurchaseInfo and starts reporting for unacknowledged ones. The
     * flag selects the posted handler: true gives onPurchasesFetched(type), and false gives
     * onPurchasesUpdated.
     */
    fun handlePurchases(
        type: ProductType,
        purchasesList: List<Purchase>,
        alwaysUpdatePurchaseList: Boolean
    ) {


        val purchaseInfos = mutableListOf<PurchaseInfo>()
        // Each product id in each purchase becomes its own PurchaseInfo, so a purchase of two
        // loaded products yields two entries; ids whose details are not in productInfos are
        // skipped without notice.
        purchasesList.forEach {purchase ->
            purchase.products.forEach { productId ->
                val productInfo = productInfos.firstOrNull { it.product == productId }
                if (productInfo != null) {
                    val productDetails = productInfo.productDetails
                    // The ProductInfo is rebuilt by toProductInfo, so its consumable class
                    // reflects the current consumableIds.
                    val purchaseInfo = PurchaseInfo(toProductInfo(productDetails), purchase)
                    purchaseInfos.add(purchaseInfo)
                }
            }
        }
        // The handler is only posted here, so the main-thread callback runs later, after the field
        // update and the reporting loop below have started.
        if (alwaysUpdatePurchaseList) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { onPurchasesFetched(type, purchaseInfos) }
        } else {
            val handler = Handler(Looper.getMainLooper())
            handler.post { onPurchasesUpdated(purchaseInfos) }
        }

        this.purchaseInfos.addAll(purchaseInfos)
        // Only unacknowledged purchases are reported; acknowledged ones are left to
        // onPurchasesFetched.
        purchaseInfos.forEach { purchaseInfo ->
            if (!purchaseInfo.isAcknowledged) {
                val productInfo = purchaseInfo.productInfo
                // COMBINED purchases, which come from the purchase listener, skip both analytics
                // events, and reportPurchase gets makePost false for them.
                if (type != ProductType.COMBINED) {
                    AnalyticsHelper.trackBooleanEvent(true, productInfo.product)
                }
                // The product name is looked up first by purchase token and, if that is blank or
                // missing, by product id; both preference keys start with a StringDecryptor
                // prefix.
                var productName: String? = ""
                val prefs = SharedPrefs.getInstance()
                    .getPreferences()
                if (prefs != null) {
                    productName = prefs.getString(
                        StringDecryptor.decrypt("", "") + purchaseInfo.purchaseToken,
                        productName
                    )
                }
                if (productName!!.isBlank()) {
                    val productPrefs = SharedPrefs.getInstance()
                        .getPreferences()
                    productName = if (productPrefs != null) {
                        productPrefs.getString(
                            StringDecryptor.decrypt("", "") + productInfo.product,
                            ""
                        )
                    } else {
                        ""
                    }
                }
                // With no stored name, ProductPurchaseJob runs on Dispatchers.IO in a new scope
                // that nothing here keeps or cancels; otherwise the name goes straight to
                // reportPurchase.
                if (productName != null && productName.isBlank()) {
                    CoroutineScope(Dispatchers.IO).launch {
                        ProductPurchaseJob(purchaseInfo, type, this@BillingManager).execute()
                    }
                } else {
                    if(type != ProductType.COMBINED) {
                        AnalyticsHelper.trackEventWithFlags(purchaseInfo.product, true, true, productName!!, 0, "")
                    }
                    val makePost = type != ProductType.COMBINED
                    reportPurchase(purchaseInfo, productName!!, makePost)
                }

            }
        }
    }

    /**
     * Builds the inputs for PurchaseFlow and runs it on Dispatchers.IO. priceAmountMicros uses the
     * billing library's micro-units, so 1,990,000 means 1.99 in priceCurrencyCode.
     */
    fun reportPurchase(
        purchase: PurchaseInfo,
        productName: String,
        makePost: Boolean
    ) {
        val productInfo = purchase.productInfo
        val priceAmountMicros = productInfo.priceAmountMicros.toDouble()
        val priceCurrencyCode = productInfo.priceCurrencyCode
        // The price defaults to a StringDecryptor value and is replaced by the productParams
        // entry, which ensureProductLoaded fills from the SDK config's dollar_price.
        var price: String? = StringDecryptor.decrypt("", "")
        val prices = PurchaseTracker.productParams
        if (prices.containsKey(purchase.product)) {
            price = prices[purchase.product]
        }
        // productKind is 1 for consumables, 2 for non-consumables and 3 for any other type, such
        // as subscriptions.
        var productKind = 1
        if (purchase.skuProductType != SkuProductType.CONSUMABLE) {
            productKind = if (purchase.skuProductType == SkuProductType.NON_CONSUMABLE) 2 else 3
        }
        val config = AdsSdkHub.loadSdkConfig()
        // Without SDK config nothing is reported and no error is raised.
        if (config != null) {
            CoroutineScope(Dispatchers.IO).launch {
                PurchaseFlow(
                    purchase,
                    config,
                    productKind,
                    price,
                    priceAmountMicros,
                    priceCurrencyCode,
                    productName,
                    productInfo,
                    this@BillingManager,
                    makePost
                ).invoke()
            }
        }
    }


    /**
     * Queries owned purchases per category. Calls return without querying unless isBillingReady,
     * so nothing is queried before product details arrive. A null or empty prompt queries both
     * categories, and a matching prompt queries only its own.
     */
    fun queryPurchases(prompt: String?) {
        logDebug(StringDecryptor.decrypt("", ""))
        if (!isBillingReady) {
            return
        }

        if (TextUtils.isEmpty(prompt) || prompt == StringDecryptor.decrypt("", "")) {
            // inapp
            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                    .setProductType(StringDecryptor.decrypt("", ""))
                    .build()
            ) { billingResult, purchasesList ->
                onInAppPurchasesResult(
                    billingResult,
                    purchasesList
                )
            }
        }
        if (TextUtils.isEmpty(prompt) || prompt == StringDecryptor.decrypt("", "")) {
            // subscription
            if (supportState == SupportState.SUPPORTED) {
                billingClient?.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder()
                        .setProductType(StringDecryptor.decrypt("", ""))
                        .build()
                ) { billingResult, purchasesList ->
                    onSubsPurchasesResult(
                        billingResult,
                        purchasesList
                    )
                }
            }
        }
    }

    /**
     * Builds product queries from the id lists, records them in queryParams, and starts the
     * connection if the client is not ready. Returns this, so construction and connection can be
     * chained.
     */
    fun connect(): BillingManager {

                val inapps: ArrayList<QueryProductDetailsParams.Product> = ArrayList()
        val subscriptions: ArrayList<QueryProductDetailsParams.Product> = ArrayList()
        // Consumable and non-consumable ids share one in-app list and prompt, while subscriptions
        // get their own list.
        if (consumableIds != null) {
            consumableIds?.forEach{
                inapps.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(StringDecryptor.decrypt("", ""))
                        .build()
                )
            }
        }
        if (nonConsumableIds != null) {
            nonConsumableIds?.forEach{
                inapps.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(StringDecryptor.decrypt("", ""))
                        .build()
                )
            }
        }
        if (subscriptionIds != null) {
            subscriptionIds?.forEach{
                subscriptions.add(
                    QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(it)
                        .setProductType(StringDecryptor.decrypt("", ""))
                        .build()
                )
            }
        }

        queryParams.addAll(inapps)
        queryParams.addAll(subscriptions)
        // require throws IllegalArgumentException if no ids were given at all, or if any product
        // appears twice, including products kept from earlier calls.
        require(queryParams.isNotEmpty()) { StringDecryptor.decrypt("", "") }
        require(queryParams.size == queryParams.toSet().size) { StringDecryptor.decrypt("", "") }

        logDebug(StringDecryptor.decrypt("", ""))
        // isReady == false holds only for a non-null client that is not ready; a null or already
        // ready client skips startConnection, so details are not requested again.
        if (billingClient?.isReady == false) {
            billingClient?.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    when (billingResult.responseCode) {
                        BillingResponseCode.OK -> {
                            logDebug(StringDecryptor.decrypt("", "") + " " + billingResult.responseCode)
                            // Setting the delay to the cap means the next disconnection waits 15
                            // minutes before reconnecting.
                            initialized = true
                            retryDelayMillis = BILLING_CONNECT_DELAY_MS
                            queryProductDetails(StringDecryptor.decrypt("", ""), inapps)
                            queryProductDetails(StringDecryptor.decrypt("", ""), subscriptions)
                        }
                        // Only BILLING_UNAVAILABLE is reported to the callback; other setup
                        // failures just log and schedule no retry.
                        BillingResponseCode.BILLING_UNAVAILABLE -> {
                            logDebug(StringDecryptor.decrypt("", "") + " " + billingResult.responseCode)
                            val handler = Handler(Looper.getMainLooper())
                            handler.post { notifyClientNotReady(this@BillingManager) }
                        }
                        else -> {
                            logDebug(StringDecryptor.decrypt("", "") + " " + billingResult.responseCode + " " + billingResult.debugMessage)
                        }
                    }
                }

                // Each disconnect schedules connectBilling after retryDelayMillis, which runs
                // connect() again and appends the products to queryParams once more.
                override fun onBillingServiceDisconnected() {
                    logDebug(StringDecryptor.decrypt("", ""))
                    scheduleReconnect()
                }
            })
        }

        return this
    }
    /**
     * Returns true only when billing is ready and productId, if given, has loaded details. A
     * missing product triggers a full reload of product details and returns false, so the caller
     * has to try again after the reload.
     */
    fun ensureProductLoaded(productId: String?): Boolean {
        logDebug(StringDecryptor.decrypt("", "") + queryParams.size + StringDecryptor.decrypt("", "") + productInfos.size)
        // Because isBillingReady also needs productInfos to be non-empty, this check fails and
        // notifies until the first details response arrives.
        if (!isBillingReady) {
            val handler = Handler(Looper.getMainLooper())
            handler.post { notifyClientNotReady(this@BillingManager) }
            return false
        }
        if (productId != null) {
            if (productInfos.all { it.product != productId }) {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyProductNotExist(this@BillingManager, productId) }
                PurchaseTracker.productInfoList.clear()
                val consumables = mutableListOf<String>()
                val adMobRawConfig = AdsSdkHub.loadSdkConfig()
                // Prices from the SDK config's gpConfig are stored under the untrimmed productId,
                // while the local id lists hold trimmed ids.
                val gpIdConfig = adMobRawConfig?.gpConfig
                gpIdConfig?.consumableIds?.forEach {
                    PurchaseTracker.productParams[it.productId] =
                        it.dollar_price.trim()
                    consumables.add(it.productId.trim())
                }
                val nonConsumables = mutableListOf<String>()
                gpIdConfig?.nonConsumableIds?.forEach {
                    PurchaseTracker.productParams[it.productId] =
                        it.dollar_price.trim()
                    nonConsumables.add(it.productId.trim())
                }
                // A category with no configured ids gets its productCache flag set now, because no
                // response will set it; this lets onProductsFetched forward once the other
                // category arrives.
                if (consumables.isEmpty() && nonConsumables.isEmpty()) {
                    PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] = true
                }
                val subscriptions = mutableListOf<String>()
                gpIdConfig?.subscribeIds?.forEach {
                    PurchaseTracker.productParams[it.productId] =
                        it.dollar_price.trim()
                    subscriptions.add(it.productId.trim())
                }
                if (subscriptions.isEmpty()) {
                    PurchaseTracker.productCache[StringDecryptor.decrypt("", "")] = true
                }
                // The reload runs on PurchaseTracker.listener, whose product and purchase lists
                // are cleared first. The local id lists above only decide the flags, and the
                // queries use the listener's own id fields.
                val manager = PurchaseTracker.listener
                manager.productInfos.clear()
                manager.purchaseInfos.clear()
                val inappProducts = ArrayList<QueryProductDetailsParams.Product>()
                val subscriptionProducts = ArrayList<QueryProductDetailsParams.Product>()
                manager.consumableIds?.forEach {
                    inappProducts.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(StringDecryptor.decrypt("", ""))
                            .build()
                    )
                }
                manager.nonConsumableIds?.forEach {
                    inappProducts.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(StringDecryptor.decrypt("", ""))
                            .build()
                    )
                }
                manager.subscriptionIds?.forEach {
                    subscriptionProducts.add(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(it)
                            .setProductType(StringDecryptor.decrypt("", ""))
                            .build()
                    )
                }
                // Empty categories are not queried.
                if (inappProducts.isNotEmpty()) {
                    manager.queryProductDetails(StringDecryptor.decrypt("", ""), inappProducts)
                }
                if (subscriptionProducts.isNotEmpty()) {
                    manager.queryProductDetails(StringDecryptor.decrypt("", ""), subscriptionProducts)
                }

                return false
            }

            return isBillingReady
        } else {
            return isBillingReady
        }
    }

    /**
     * Records an analytics event with false, then starts the purchase or posts a disconnected or
     * not-supported error according to supportState.
     */
    fun launchPurchase(activity: Activity, productId: String) {
        AnalyticsHelper.trackBooleanEvent(false, productId)
        when (supportState) {
            SupportState.SUPPORTED -> {
                startPurchase(activity, productId)
            }
            SupportState.DISCONNECTED -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyClientDisconnectedAlt(this@BillingManager) }
            }
            SupportState.NOT_SUPPORTED -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyFeatureNotSupportedAlt2(this@BillingManager) }
            }
        }
    }

    /**
     * Repeats the feature check in a local that shadows the property. On SUPPORTED, the product
     * must pass ensureProductLoaded before ActivityProductJob runs on Dispatchers.IO.
     */
    fun startPurchase(activity: Activity, productId: String) {
        val billingResult =
            billingClient?.isFeatureSupported(StringDecryptor.decrypt("", ""))
        val supportState =
            when (billingResult?.responseCode) {
                BillingResponseCode.OK -> {
                    logDebug(StringDecryptor.decrypt("", ""))
                    SupportState.SUPPORTED
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    logDebug(StringDecryptor.decrypt("", ""))
                    SupportState.DISCONNECTED
                }
                else -> {
                    logDebug(StringDecryptor.decrypt("", "") + billingResult?.responseCode + ' ' + billingResult?.debugMessage)
                    SupportState.NOT_SUPPORTED
                }
            }
        when (supportState) {
            SupportState.SUPPORTED -> {
                if (!ensureProductLoaded(productId)) {
                    return
                }
                CoroutineScope(Dispatchers.IO).launch {
                    ActivityProductJob(
                        productId,
                        this@BillingManager,
                        activity
                    ).execute()
                }
            }
            SupportState.DISCONNECTED -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyClientDisconnected(this@BillingManager) }
            }
            SupportState.NOT_SUPPORTED -> {
                val handler = Handler(Looper.getMainLooper())
                handler.post { notifyFeatureNotSupportedAlt(this@BillingManager) }
            }
        }
    }
    /**
     * The runnable uses the delay from before the doubling. Starting at 1,000 ms, reconnects wait
     * 1,000, 2,000, then 4,000 ms and so on, capped at 900,000 ms.
     */
    fun scheduleReconnect() {
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ connectBilling(this) }, retryDelayMillis)
        retryDelayMillis = min(retryDelayMillis * 2, BILLING_CONNECT_DELAY_MS)
    }

    /**
     * Logs under logTag only when loggingEnabled is true.
     */
    fun logDebug(prompt: String) {
        if (loggingEnabled) {
            DebugLog.debug(logTag, prompt)
        }
    }

    /**
     * Computed on every read with a fresh isFeatureSupported call; a null client gives a null
     * response code and therefore NOT_SUPPORTED.
     */
    val supportState: SupportState
        get() {
            val billingResult =
                billingClient?.isFeatureSupported(StringDecryptor.decrypt("", ""))
            return when (billingResult?.responseCode) {
                BillingResponseCode.OK -> {
                    logDebug(StringDecryptor.decrypt("", ""))
                    SupportState.SUPPORTED
                }
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> {
                    logDebug(StringDecryptor.decrypt("", ""))
                    SupportState.DISCONNECTED
                }
                else -> {
                    logDebug(StringDecryptor.decrypt("", "") + billingResult?.responseCode + ' ' + billingResult?.debugMessage)
                    SupportState.NOT_SUPPORTED
                }
            }
        }

    /**
     * Logs each missing condition; a null client logs nothing here but still makes the result
     * false.
     */
    val isBillingReady: Boolean
        get() {
            if (!initialized) logDebug(StringDecryptor.decrypt("", ""))
            if (billingClient?.isReady == false) logDebug(StringDecryptor.decrypt("", ""))
            return initialized && billingClient?.isReady == true && productInfos.isNotEmpty()
        }

    /**
     * One product type string maps to SUBSCRIPTION, and another to CONSUMABLE or NON_CONSUMABLE
     * depending on consumableIds; any other type throws IllegalStateException.
     */
    fun toProductInfo(productDetails: ProductDetails): ProductInfo {
        val productType = productDetails.productType
        return ProductInfo(
            when (productType) {
                StringDecryptor.decrypt("", "") -> SkuProductType.SUBSCRIPTION
                StringDecryptor.decrypt("", "") -> {
                    val productId = productDetails.productId
                    if(consumableIds?.contains(productId) == true) SkuProductType.CONSUMABLE else
                    SkuProductType.NON_CONSUMABLE
                }
                else -> throw IllegalStateException(StringDecryptor.decrypt("", ""))
            },
            productDetails
        )
    }

    /**
     * Placed last, so every property above is initialized before the client is built; the
     * connection itself waits for connect().
     */
    init {
        initBillingClient(application)
    }
}
