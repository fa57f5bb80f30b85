/*
 * Checks, under Robolectric, how the billing side of the SDK reports failures. Each test resets a
 * shared BillingHost before and after it, drives purchase updates or SDK calls, lets posted work
 * run with BillingHost.idle(), and reads back the host callbacks recorded under a name such as
 * onPurchaseFail. Other tests pin the billing-period parsing that PurchaseInfo's cycle count rests
 * on. The last test checks that upload and unacknowledged-order answers that are empty or not JSON
 * are handed on instead of being thrown.
 */
package com.example.ad_lib.jobs

import ad.core.AdsSdkHub
import ads.purchase.ResponseCallback
import ads.purchase.UnAckOrderCallback
import android.app.Activity
import android.os.Looper
import billing.PurchaseTracker
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.sdk.models.PurchaseInfo
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BillingRulesTest {
    /**
     * One host serves the whole class, so it is reset at both ends of each test to keep recorded
     * calls and SDK state from leaking into the next test.
     */
    private val host = BillingHost()
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        host.reset()
        activity = Robolectric.buildActivity(Activity::class.java).get()
    }

    @After
    fun tearDown() = host.reset()

    /**
     * Argument lists of every onPurchaseFail call so far, in call order: product id, numeric code,
     * type name, message.
     */
    private fun fails() = host.args("onPurchaseFail")

    @Test
    fun `billing response codes of the purchase flow reach onPurchaseFail with their codes and types`() {
        val manager = host.start()
        PurchaseTracker.currentProductId = "gem"  // as purchase("gem") sets it
        // Each store response code maps to the SDK's own numeric code and type name; for example,
        // USER_CANCELED is reported as 140000 with type USER_CANCELED. Codes 210000 and 220000 do
        // not occur among these.
        val expected = mapOf(
            BillingResponseCode.USER_CANCELED to (140000 to "USER_CANCELED"),
            BillingResponseCode.SERVICE_UNAVAILABLE to (150000 to "SERVICE_UNAVAILABLE"),
            BillingResponseCode.BILLING_UNAVAILABLE to (160000 to "BILLING_UNAVAILABLE"),
            BillingResponseCode.ITEM_UNAVAILABLE to (170000 to "ITEM_UNAVAILABLE"),
            BillingResponseCode.DEVELOPER_ERROR to (180000 to "DEVELOPER_ERROR"),
            BillingResponseCode.ERROR to (190000 to "ERROR"),
            BillingResponseCode.ITEM_ALREADY_OWNED to (200000 to "ITEM_ALREADY_OWNED"),
            BillingResponseCode.NETWORK_ERROR to (230000 to "NETWORK_ERROR"),
            BillingResponseCode.FEATURE_NOT_SUPPORTED to (240000 to "FEATURE_NOT_SUPPORTED"),
        )
        for ((code, codeAndType) in expected) {
            // A failing code with a null purchase list is how a failed flow arrives from the
            // store; the debug message set here does not reach the callback.
            manager.onPurchaseUpdated(BillingResult.newBuilder().setResponseCode(code).setDebugMessage("store says $code").build(), null)
            BillingHost.idle()
            // the messages are hidden (blank) strings; the toast then shows the error type
            assertEquals(listOf("gem", codeAndType.first, codeAndType.second, ""), fails().last())
            assertEquals(codeAndType.second, ShadowToast.getTextOfLatestToast())
        }
        // a dropped connection is only logged; other codes are BILLING_ERROR, which the host is not told of
        for (code in listOf(BillingResponseCode.SERVICE_DISCONNECTED, 99)) {
            manager.onPurchaseUpdated(BillingResult.newBuilder().setResponseCode(code).setDebugMessage("x").build(), null)
        }
        BillingHost.idle()
        // Neither of the two extra codes adds a failure, so the count stays at the nine entries of
        // the map.
        assertEquals(expected.size, fails().size)
    }

    @Test
    fun `a client not ready fails with 100000, and a second purchase within 800 ms is dropped`() {
        host.behindInit()
        WCommercialSDK.purchase(activity, "gem")  // billing never started
        // This call comes within the 800 ms window of the first click; neither it nor the
        // subscribe right after adds a failure, so only one is recorded.
        WCommercialSDK.purchase(activity, "gem")
        WCommercialSDK.subscribe(activity, "vip")
        assertEquals(listOf(listOf("gem", 100000, "CLIENT_NOT_READY", "")), fails())

        host.start(withProducts = false)  // connected, but the store gave no products
        // The guard compares against AdsSdkHub.lastPurchaseClickTime, so shifting that field is
        // enough and no clock has to be faked.
        AdsSdkHub.lastPurchaseClickTime -= 800  // as if 0.8 s had passed
        WCommercialSDK.purchase(activity, "gem")
        BillingHost.idle()
        // Connected without loaded products still counts as not ready, with the same 100000 code
        // as an unstarted client.
        assertEquals(listOf("gem", 100000, "CLIENT_NOT_READY", ""), fails().last())
        assertEquals(2, fails().size)
    }

    @Test
    fun `a product that is not loaded fails with 120000 and the products are fetched again`() {
        host.start()
        // The count is taken before the purchase, so a refetch shows up as growth of this list and
        // not as a fixed number.
        val fetches = host.args("onProductsFetched").size

        WCommercialSDK.purchase(activity, "coins")
        BillingHost.idle()

        assertEquals(listOf(listOf("coins", 120000, "PRODUCT_NOT_EXIST", "")), fails())
        assertTrue(host.args("onProductsFetched").size > fetches)
        // After the refetch the list is still what the host serves, gem and vip in that order,
        // with coins still absent.
        assertEquals(listOf("gem", "vip"), WCommercialSDK.getProductList().map { it.product })
    }

    @Test
    fun `billing periods parse to millis, with a 30-day fallback, and count the billing cycles of a purchase`() {
        val day = TimeUnit.DAYS.toMillis(1)
        // Null and empty periods both take the 30-day fallback.
        assertEquals(30 * day, PurchaseTracker.parseDurationMillis(null))
        assertEquals(30 * day, PurchaseTracker.parseDurationMillis(""))
        // the ISO-period pattern is a hidden (blank) string: no period matches it, so each parses to 0
        for (period in listOf("P1W", "P1M", "P3M", "P1Y")) assertEquals(0L, PurchaseTracker.parseDurationMillis(period))

        // The purchase is 65 days old; with the 30-day fallback that gives 65 / 30 = 2 whole
        // cycles, as the one-time product shows.
        val bought = BillingHost.purchase("x", "tok", time = System.currentTimeMillis() - 65 * day)
        val oneTime = ProductInfo(SkuProductType.NON_CONSUMABLE, BillingClient.registerProduct("gem", "", "G", 1, "USD", ""))
        val monthly = ProductInfo(SkuProductType.SUBSCRIPTION, BillingClient.registerProduct("vip", "", "V", 1, "USD", "P1M"))
        assertEquals(2, PurchaseInfo(oneTime, bought).billingCycleCount)  // no period: the 30-day fallback
        assertEquals(0, PurchaseInfo(monthly, bought).billingCycleCount)  // a 0 period counts no cycle
    }

    @Test
    fun `an upload or unacknowledged-order answer that is empty or no JSON is handed on as an error, not thrown`() {
        // the error goes on through AdTaskLauncher, whose JSON media type is a hidden (blank) string that stops it: only its hand-over is seen
        ResponseCallback(BillingHost.call().request()) { _, _, _, _ -> true }.onResponse(BillingHost.call(), BillingHost.response(""))
        // A body such as <html> is not JSON; like the empty body above, it must not throw out of
        // onResponse.
        UnAckOrderCallback(BillingHost.call().request()).onResponse(BillingHost.call(), BillingHost.response("<html>"))
        // A main looper that is not idle means work was posted and has not yet run; the looper is
        // deliberately left unrun here.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle)
    }
}
