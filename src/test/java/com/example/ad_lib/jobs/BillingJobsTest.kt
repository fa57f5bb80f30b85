/*
 * Drives the SDK's Google Play billing jobs end to end and records what the host app would
 * receive. The BillingClient's store is filled by the tests through registerProduct and
 * arrangePurchase. BillingHost supplies the recording callback and seeds the hub state that
 * start-up would leave. Its reset clears that static state, PurchaseTracker's lists and the store
 * before and after each test, so no test sees another's purchases. Where a server round trip would
 * happen, tests call the matching callback directly with the server's answer: OrderResultCallback,
 * AckCallback, UnAckOrderCallback, or launchPurchase by reflection. They then idle the main looper
 * so posted results reach the host.
 */
package com.example.ad_lib.jobs

import ad.core.AdsSdkHub
import ads.purchase.AckCallback
import ads.purchase.UnAckOrderCallback
import android.app.Activity
import android.os.Looper
import app.util.SharedPrefs
import billing.BillingManager
import billing.PurchaseFlow
import billing.OrderResultCallback
import billing.PurchaseTracker
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.bean.UnAckOrderBean
import com.example.ad_lib.sdk.enums.ProductType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import com.google.gson.Gson
import java.lang.ref.SoftReference
import java.lang.reflect.Proxy
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import strings.StringDecryptor

/** The host app's view of billing: records every callback the SDK makes, with its arguments. */
internal class BillingHost {
    /**
     * Every callback in arrival order, stored as its name plus its argument list. args() filters
     * this by name, one entry per call.
     */
    val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * The proxy answers Object's methods itself, with hashCode fixed at 0 and equality by
     * identity. Any other call is recorded and returns null, which does not fit a primitive return
     * type.
     */
    val callBack = Proxy.newProxyInstance(
        WCommercialSDKCallBack::class.java.classLoader, arrayOf(WCommercialSDKCallBack::class.java)
    ) { proxy, method, args ->
        when (method.name) {
            "hashCode" -> 0
            "equals" -> proxy === args?.get(0)
            "toString" -> "host"
            else -> { calls += method.name to (args?.toList() ?: emptyList()); null }
        }
    } as WCommercialSDKCallBack

    fun args(name: String) = calls.filter { it.first == name }.map { it.second }

    /** Starts the SDK's billing as `initAds` does, with a store holding "gem" (one-time) and "vip" (monthly). */
    fun start(withProducts: Boolean = true): BillingManager {
        // Config, callback and products are all in place before initAds runs, so the start-up
        // product fetch finds both products.
        behindInit()
        if (withProducts) {
            // Prices are in micros: 990 000 is 0.99 USD and 4 990 000 is 4.99 USD, matching the
            // dollar_price values in CONFIG. P1M gives vip a monthly period.
            BillingClient.registerProduct("gem", "", "Gems", 990_000, "USD", "")
            BillingClient.registerProduct("vip", "", "VIP", 4_990_000, "USD", "P1M")
        }
        AdsSdkHub.initAds()
        idle()
        // Hands back PurchaseTracker's listener as a BillingManager, so tests can read its
        // purchase infos.
        return PurchaseTracker.listener
    }

    fun behindInit() {
        // init/registerSDKCallBack stop at isMainProcess and the config asset (hidden names): begin behind with what they set
        AdsSdkHub.application = RuntimeEnvironment.getApplication()
        AdsSdkHub.config = Gson().fromJson(CONFIG, SDKConfig::class.java)
        AdsSdkHub.callBack = callBack
    }

    /**
     * This state is static and survives between tests in one JVM, so every field the tests touch
     * goes back to its first value.
     */
    fun reset() {
        AdsSdkHub.config = null
        AdsSdkHub.callBack = null
        AdsSdkHub.activityRef = SoftReference(null)
        AdsSdkHub.loadingDialog = null
        AdsSdkHub.lastPurchaseClickTime = 0
        AdsSdkHub.adsInitialized = false
        SharedPrefs.instance = null
        PurchaseTracker.apply {
            initialized = false; trackingEnabled = false; currentProductId = null
            productList.clear(); purchaseList.clear(); productInfoList.clear()
            productParams.clear(); productCache.clear(); sessionCache.clear()
        }
        BillingClient.clearStore()
    }

    companion object {
        /**
         * Lists gem under nonConsumableIds and vip under subscribeIds, matching how start
         * registers them.
         */
        const val CONFIG = """{"config_version":2000,"maxAppKey":"k","requestConfig":{"app_name":"a","app_id":"app1"},
            "ajConfig":{"token":"t"},"gpConfig":{"nonConsumableIds":[{"productId":"gem","dollar_price":"0.99"}],
            "subscribeIds":[{"productId":"vip","dollar_price":"4.99"}]}}"""

        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Builds a Purchase from its store JSON; the order id is "GPA." plus the token, so the
         * token alone tells purchases apart.
         */
        fun purchase(product: String, token: String, acknowledged: Boolean = false, time: Long = System.currentTimeMillis()) =
            Purchase("""{"productId":"$product","orderId":"GPA.$token","purchaseToken":"$token","purchaseTime":$time,""" +
                """"quantity":1,"acknowledged":$acknowledged}""", "sig")

        /**
         * A 200 OK reply to a local request, with the given body, for the callbacks below to
         * parse.
         */
        fun response(body: String): Response {
            val request = Request.Builder().url("http://localhost/").build()
            return Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(body.toResponseBody()).build()
        }

        /**
         * A call that is never executed, passed only as the Call argument those callbacks require.
         */
        fun call() = OkHttpClient().newCall(Request.Builder().url("http://localhost/").build())
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingJobsTest {
    private val host = BillingHost()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        host.reset()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() = host.reset()

    /** The order server's answer "accepted, order w…" and the upload server's "verified", as their callbacks pass them on. */
    private fun payThrough(manager: BillingManager, productId: String, wOrderId: String) {
        // the order request's media type and URL are hidden (blank) strings and stop it: begin behind with its accepted answer
        SharedPrefs.getInstance().put(StringDecryptor.decrypt("", "") + productId, wOrderId)
        // Reports the order as accepted under wOrderId; idling lets the arranged store purchase
        // reach the manager.
        OrderResultCallback(manager, activity, productId).invoke(true, wOrderId, 0, "")
        BillingHost.idle()
        // single() fails if the product's purchase is missing or repeated. launchPurchase is not
        // accessible from here, so it is found by name and invoked with every declared argument in
        // order; a mismatch makes invoke throw.
        val paid = manager.purchaseInfos.single { it.product == productId }
        // the upload request stops the same way: begin behind with the upload callback's "verified" answer
        PurchaseFlow.Companion::class.java.declaredMethods.single { it.name == "launchPurchase" }
            .apply { isAccessible = true }
            .invoke(PurchaseFlow.Companion, paid, wOrderId, paid.productInfo, manager, false, true, -1, "", true)
        BillingHost.idle()
    }

    @Test
    fun `10 purchase orders, pays in the billing flow, uploads and reports onPurchaseSuccess`() {
        val manager = host.start()
        AdsSdkHub.activityRef = SoftReference(activity)
        // The store answers the next purchase flow with this gem purchase.
        BillingClient.arrangePurchase(BillingHost.purchase("gem", "tok-gem"))

        WCommercialSDK.purchase(activity, "gem")
        BillingHost.idle()
        // The loading dialog is showing while the order is open; it is null once success is
        // reported.
        assertTrue(AdsSdkHub.loadingDialog!!.isShowing)
        payThrough(manager, "gem", "w-1")

        // Exactly one success, carrying the arranged product and token.
        val bought = host.args("onPurchaseSuccess").single()[0] as PurchaseInfo
        assertEquals(listOf("gem", "tok-gem"), listOf(bought.product, bought.purchaseToken))
        assertTrue(WCommercialSDK.isNonConsumablePurchased("gem"))
        assertNull(AdsSdkHub.loadingDialog)
        assertTrue(host.args("onPurchaseFail").isEmpty())
    }

    @Test
    fun `11 subscribe buys the subscription offer and makes it valid`() {
        val manager = host.start()
        BillingClient.arrangePurchase(BillingHost.purchase("vip", "tok-vip"))
        // Not yet valid here; the purchase made below is timed now, so it counts as current.
        assertFalse(WCommercialSDK.isSubscribeValid("vip"))

        WCommercialSDK.subscribe(activity, "vip")
        payThrough(manager, "vip", "w-2")

        assertEquals("tok-vip", (host.args("onPurchaseSuccess").single()[0] as PurchaseInfo).purchaseToken)
        assertTrue(WCommercialSDK.isSubscribeValid("vip"))
        // Only vip is listed, since reset emptied the store before this test.
        assertEquals(listOf("vip"), WCommercialSDK.getPurchaseInfoList().map { it.product })
    }

    @Test
    fun `12 products and owned purchases are fetched at start and answer the state queries`() {
        // Purchases arranged as acknowledged before start are what the start-up owned-purchase
        // queries return.
        BillingClient.arrangePurchase(BillingHost.purchase("gem", "tok-gem", acknowledged = true))
        BillingClient.arrangePurchase(BillingHost.purchase("vip", "tok-vip", acknowledged = true))
        host.start()

        val fetched = host.args("onProductsFetched").last()[0] as List<*>
        assertEquals(listOf("gem", "vip"), fetched.map { (it as ProductInfo).product })
        assertEquals(listOf("gem", "vip"), WCommercialSDK.getProductList().map { it.product })
        val owned = host.args("onPurchasedProductsFetched").map { it[0] as ProductType to (it[1] as List<*>).size }
        // The store answers both the INAPP and the SUBS query with both arranged purchases;
        // containsAll allows further reports.
        assertTrue(owned.containsAll(listOf(ProductType.INAPP to 2, ProductType.SUBS to 2)))
        // Compared as a set, so neither order nor any repeats matter.
        assertEquals(setOf("tok-gem", "tok-vip"), WCommercialSDK.getPurchaseInfoList().map { it.purchaseToken }.toSet())
        assertTrue(WCommercialSDK.isNonConsumablePurchased("gem"))
        assertTrue(WCommercialSDK.isSubscribeValid("vip"))
        // "coins" was never registered, so both checks are false.
        assertFalse(WCommercialSDK.isNonConsumablePurchased("coins"))
        assertFalse(WCommercialSDK.isSubscribeValid("coins"))
    }

    @Test
    fun `13 ackPurchase confirms an order and requestUnAckOrderList lists the ones left`() {
        host.behindInit()
        val product = ProductInfo(SkuProductType.SUBSCRIPTION, BillingClient.registerProduct("vip", "", "VIP", 1, "USD", "P1M"))
        for (token in listOf("tok-a", "tok-b")) {  // verified purchases wait in the session cache until acknowledged
            PurchaseTracker.sessionCache[token] = PurchaseInfo(product, BillingHost.purchase("vip", token))
        }

        // The token leaves the session cache at once, before any server answer.
        WCommercialSDK.ackPurchase("tok-a")
        assertFalse(PurchaseTracker.sessionCache.containsKey("tok-a"))
        // the ack request's media type and URL are hidden (blank) strings and stop it: begin behind with the server's answer
        AckCallback(BillingHost.call().request(), "tok-a").onResponse(BillingHost.call(), BillingHost.response("""{"code":200,"message":"ok"}"""))
        BillingHost.idle()
        // A code-200 answer reaches the host as (true, null).
        assertEquals(listOf(true, null), host.args("onAckPurchaseCallBack").single())

        WCommercialSDK.requestUnAckOrderList()
        // the same stop for the list request: begin behind with the server's list of unacknowledged orders
        UnAckOrderCallback(BillingHost.call().request()).onResponse(BillingHost.call(), BillingHost.response(
            """{"code":200,"message":"ok","data":[{"purchase_token":"tok-s","w_product_name":"gem","quantity":2}]}"""))
        BillingHost.idle()
        val unAcked = host.args("onUnAckPurchaseListFetched").single()[0] as List<*>
        // The server's entry comes first, then tok-b, which is still in the session cache; tok-a,
        // already acknowledged, is not listed.
        assertEquals(listOf("tok-s" to "gem", "tok-b" to "vip"),
            unAcked.map { (it as UnAckOrderBean).purchase_token to it.w_product_name })
    }
}
