/*
 * Tests drive the SDK's test panel under Robolectric. hostActivity fills the hub's static fields
 * so the SDK sees a started app whose callback is a Recorder, and setUp parses a config into the
 * hub. openPanel has the SDK launch the panel from that host, catches the started intent and
 * builds that activity. tab moves the pager and returns the shown fragment's view, so checks can
 * read its views, click its buttons and observe the SDK getters, hub fields, clipboard, toasts and
 * recorded callback calls. endHost and tearDown reset the statics the tests touch, since these
 * outlive each test.
 */
package com.example.ad_lib.jobs

import ad.core.AdController
import ad.core.AdsSdkHub
import ads.panel.FragmentListAdapter
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import app.util.SharedPrefs
import billing.PurchaseTracker
import com.android.billingclient.api.BillingClient
import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import com.example.ad_lib.sdk.bean.SDKConfig
import com.example.ad_lib.sdk.enums.AdBanType
import com.example.ad_lib.sdk.enums.SkuProductType
import com.example.ad_lib.sdk.models.ProductInfo
import com.example.ad_lib.test.TestPanelActivity
import com.google.gson.Gson
import java.lang.ref.SoftReference
import java.lang.reflect.Proxy
import java.time.Duration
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowToast

/** Records every call the host's callback receives: (name, arguments). */
internal class Recorder {
    /**
     * Entries are appended in call order, each as the callback method's name and its arguments,
     * with an empty list for a call with none.
     */
    val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * The proxy answers hashCode, equals and toString itself, so hashing or printing the callback
     * is not recorded as a call; every other method is recorded.
     */
    val callBack = Proxy.newProxyInstance(
        WCommercialSDKCallBack::class.java.classLoader, arrayOf(WCommercialSDKCallBack::class.java)
    ) { proxy, m, args ->
        when (m.name) { "hashCode" -> 0; "equals" -> proxy === args?.get(0); "toString" -> "Recorder"; else -> calls.add(m.name to (args?.toList() ?: emptyList())) }
    } as WCommercialSDKCallBack
}

/**
 * Runs main-looper work due within the next 50 ms of fake time, so pager moves and posted click
 * work finish before a check reads the result.
 */
internal fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

internal fun hostActivity(rec: Recorder): Activity = Robolectric.buildActivity(Activity::class.java).setup().get().also {
    // init and registerSDKCallBack stop at isMainProcess's hidden-name lookup: set what they would have set
    AdsSdkHub.application = it.application; AdsSdkHub.appInitialized = true; AdsSdkHub.activityRef = SoftReference(it); AdsSdkHub.callBack = rec.callBack
    SharedPrefs.instance = null
    AdsSdkHub.lastPurchaseClickTime = 0
}

internal fun endHost() {
    // activityRef and cachedRef get empty SoftReferences rather than null, and appInitialized goes
    // back to false, so the next test starts from a hub with no app.
    AdsSdkHub.appInitialized = false; AdsSdkHub.callBack = null; AdsSdkHub.activityRef = SoftReference(null); AdsSdkHub.cachedRef = SoftReference(null)
    AdsSdkHub.config = null; AdsSdkHub.loadingDialog = null; AdsSdkHub.verboseLog = false
    SharedPrefs.instance = null
}

@RunWith(RobolectricTestRunner::class)
class TestPanelTest {
    private val rec = Recorder()
    private lateinit var host: Activity

    @Before
    fun setUp() {
        host = hostActivity(rec)
        // the config asset has a hidden (blank) name: set the config loadSdkConfig would have read (and passed)
        AdsSdkHub.config = Gson().fromJson(
            """{"config_version":2000,"maxAppKey":"max-key-1","requestConfig":{"app_name":"Demo","app_id":"app-42"},
               "ajConfig":{"token":"aj-token"},"gpConfig":{"adjust_event_key":"iap-key"},"fool":["sig-a"],"rewardAdPos":["rv_1"]}""",
            SDKConfig::class.java
        )
    }

    @After
    fun tearDown() {
        // Only the second test fills productInfoList and the billing store; both are static, so
        // they are cleared here to keep those products out of later tests.
        endHost(); PurchaseTracker.productInfoList.clear(); BillingClient.clearStore()
    }

    private fun openPanel(): TestPanelActivity {
        WCommercialSDK.showTestPanel()
        // nextStartedActivity takes the intent recorded on the host, which shows the SDK launched
        // the panel from the host activity.
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(TestPanelActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(TestPanelActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun TestPanelActivity.tab(n: Int): View {
        // Jumping without smooth scroll and then idling lets the fragment's view be created, which
        // requireView needs so it does not throw.
        viewPager.setCurrentItem(n, false); idle()
        return (viewPager.adapter as FragmentListAdapter).fragments[n].requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showTestPanelOpensThreeTabsWithAppAndSdkFactsAndCopies() {
        val panel = openPanel()
        assertEquals(3, panel.tabLayout.tabCount)
        val one = panel.tab(0)
        assertEquals(host.getString(R.string.wonder_os_google_max_version), one.text(R.id.tv_sdk_version))
        assertEquals(host.packageName, one.text(R.id.tv_package))
        assertEquals("app-42", one.text(R.id.tv_platform_id))
        assertEquals("max-key-1", one.text(R.id.tv_max_sdk_key))
        assertEquals("sig-a", one.text(R.id.tv_sdk_sign))
        assertEquals("rv_1", one.text(R.id.tv_ad_rv_pos))
        // the clipboard is looked up by a hidden (blank) name: let the panel's context hand it out under that name
        var base: Context = panel
        // Unwraps to the ContextImpl at the bottom of the wrapper chain, whose shadow holds the
        // system services.
        while (base is ContextWrapper) base = base.baseContext
        Shadow.extract<ShadowContextImpl>(base).setSystemService("", host.getSystemService(ClipboardManager::class.java))
        one.findViewById<View>(R.id.bt_app_id_copy).performClick()
        // The host's ClipboardManager is the one object registered above, so it holds what the
        // copy button put there.
        assertEquals("app-42", host.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // the attribution editor stores what is typed and the getters read it back; recovery clears it
        listOf(R.id.et_adjust_network, R.id.et_adjust_campaign, R.id.et_adjust_adgroup, R.id.et_adjust_creative)
            .forEach { one.findViewById<EditText>(it).setText("organic") }
        one.findViewById<View>(R.id.bt_fix_adjust_info).performClick()
        assertEquals(listOf("organic", "organic", "organic", "organic"),
            listOf(WCommercialSDK.getNetwork(), WCommercialSDK.getCampaign(), WCommercialSDK.getAdgroup(), WCommercialSDK.getCreative()))
        one.findViewById<View>(R.id.bt_recovery_adjust_info).performClick()
        // Recovery empties both the stored value, read back through the getter, and the edit
        // field.
        assertEquals("", WCommercialSDK.getCampaign())
        assertEquals("", one.text(R.id.et_adjust_campaign))
    }

    @Test
    fun panelCheckBoxRemovesAdsSpinnerPickIsBoughtAndLogSwitchSetsVerboseLog() {
        // the billing start waits on init: set the list its product query would have filled (blank type strings make subscriptions)
        PurchaseTracker.productInfoList += listOf("vip_month", "vip_year")
            .map { ProductInfo(SkuProductType.SUBSCRIPTION, BillingClient.registerProduct(it, "", it, 990000, "USD", "P1M")) }
        val panel = openPanel()

        val two = panel.tab(1)
        assertEquals(AdController.initState.name, two.text(R.id.tv_ad_sdk_statu))
        two.findViewById<View>(R.id.cb_inter).performClick()
        // The insert checkbox bans only the INSERT type, so REWARD ads stay allowed.
        assertTrue(WCommercialSDK.isRemoveAd(AdBanType.INSERT))
        assertFalse(WCommercialSDK.isRemoveAd(AdBanType.REWARD))

        val three = panel.tab(2)
        // Position 1 is vip_year, the second product added to productInfoList above.
        three.findViewById<Spinner>(R.id.sp_sub_product).setSelection(1); idle()
        three.findViewById<View>(R.id.tv_sub_purchase).performClick(); idle()
        // single fails if the callback saw no onPurchaseFail or more than one, and only the first
        // two arguments are compared.
        val fail = rec.calls.single { it.first == "onPurchaseFail" }.second
        assertEquals(listOf("vip_year", 100000), fail.take(2))
        three.findViewById<View>(R.id.cb_log).performClick()
        assertTrue(AdsSdkHub.verboseLog)

        // a vibration pattern that is no list of numbers is refused with a message, not a crash
        listOf(R.id.et_vibrate_long_pattern to "100,,x", R.id.et_vibrate_long_amplitudes to "255", R.id.et_vibrate_long_isRepeat to "-1")
            .forEach { (id, text) -> three.findViewById<EditText>(id).setText(text) }
        // Counting before the click makes the check relative to toasts shown earlier in this test.
        val toasts = ShadowToast.shownToastCount()
        three.findViewById<View>(R.id.bt_vibrate_long).performClick()
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
    }
}
