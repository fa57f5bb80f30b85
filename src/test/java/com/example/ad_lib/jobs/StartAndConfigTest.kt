package com.example.ad_lib.jobs

import ad.core.AdsSdkHub
import ads.purchase.ConfigCallback
import ads.purchase.NetworkUtils
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Vibrator
import app.geo.IpLookupCallback
import app.geo.LocaleDialogHelper
import app.util.AnalyticsHelper
import app.util.DeviceIdManager
import app.util.ElfAlignChecker
import app.util.SharedPrefs
import app.util.VibratorHelper
import billing.PurchaseTracker
import cn.thinkingdata.analytics.TDAnalytics
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.android.billingclient.api.BillingClient
import com.applovin.sdk.AppLovinPrivacySettings
import com.example.ad_lib.R
import com.example.ad_lib.sdk.AdjustTrackUtils
import com.example.ad_lib.sdk.FoolTools
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.SDKConfig
import com.facebook.FacebookSdk
import com.facebook.ads.AdSettings
import com.facebook.appevents.AppEventsLogger
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.lang.ref.SoftReference
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import network.NetworkMonitor
import network.NetworkStateCallback
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/** Jobs 1, 2, 17, 18, 21 and the rules of the remote config, the consent branch, the licence check and the ELF check. */
@RunWith(RobolectricTestRunner::class)
class StartAndConfigTest {
    private val rec = Recorder()
    private lateinit var host: Activity
    private val app get() = host.application

    @Before
    fun setUp() {
        reset()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
        AdsSdkHub.application = app
    }

    @After
    fun tearDown() = reset()

    private fun reset() {
        AdsSdkHub.apply {
            appInitialized = false; adsInitialized = false; adsStartRequested = false; attributionPending = false; attribution = null
            config = null; callBack = null; activityRef = SoftReference(null); verboseLog = false; eventsLogger = null
            attributionTimer?.cancel(); attributionTimer = null
        }
        NetworkMonitor.unregister(); NetworkMonitor.registered = false
        NetworkUtils.apply {
            onlineConfig = null; configLoadFailed = false; isRequesting = false; lastRequestTime = 0; failCount = 0.0; configCallback = null
            isConfigured = false; parsedParams = null; parsedMap = null; consentSwitch = 0; logSwitch = 1; analyticsLogSwitch = 0
            timeoutSeconds = 30; interstitialRules = arrayOf(1, 0, 0, 0); splashRules = arrayOf(0, 0, 0, 0); autoTrackTypes = arrayOf(2, 32)
            priceOverrides.clear()
        }
        AnalyticsHelper.apply { sdkInstance = null; initialized = false; debugMode = false; trackEnabled = false }
        DeviceIdManager.cachedId = null
        LocaleDialogHelper.ipLookupSent = false; LocaleDialogHelper.resultCallback = null
        PurchaseTracker.apply {
            initialized = false; trackingEnabled = false; currentProductId = null; productList.clear(); purchaseList.clear()
            productInfoList.clear(); productParams.clear(); productCache.clear(); sessionCache.clear()
        }
        BillingClient.clearStore()
        VibratorHelper.vibrator = null
        SharedPrefs.instance = null
    }

    private fun args(name: String) = rec.calls.filter { it.first == name }.map { it.second }

    /**
     * The config asset has a hidden (blank) name: set what loadSdkConfig would have read (and passed the licence check with).
     * Its analytics app id is the push tests' one: the SDK has one analytics instance per process, as a real app does.
     */
    private fun config() {
        AdsSdkHub.application = app
        AdsSdkHub.config = Gson().fromJson(
            """{"config_version":2000,"maxAppKey":"max-1","rewardAdPos":["rv-1"],"requestConfig":{"app_name":"demo","app_id":"app-1"},
               "ajConfig":{"token":"aj-1"},"thConfig":{"app_id":"td-push","server_url":"https://td.example"},
               "gpConfig":{"consumableIds":[{"productId":"coins","dollar_price":"0.99"}]}}""", SDKConfig::class.java
        )
    }

    /** Hands out [service] under the hidden (blank) name the SDK looks it up by. */
    private fun serve(context: ContextWrapper, service: Class<*>) {
        var base: Context = context
        while (base is ContextWrapper) base = base.baseContext
        Shadow.extract<ShadowContextImpl>(base).setSystemService("", context.getSystemService(service))
    }

    private fun register() {
        serve(host, ActivityManager::class.java)
        WCommercialSDK.registerSDKCallBack(host, rec.callBack)
    }

    /**
     * The host's start: the app's init (which loads the device id in the background), the BMS config's answer if [bmsBody]
     * is given, then the activity's setOpenLog and registerSDKCallBack.
     */
    private fun start(bmsBody: String?) {
        config()
        // the Facebook app id's meta-data name is hidden (blank): the manifest carries it under that name
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo.metaData =
            Bundle().apply { putString("", "fb-app") }
        serve(app, ConnectivityManager::class.java)
        // init's isMainProcess asks the app's context for the activity manager under the blank name that serves the network monitor: begin behind it
        AdsSdkHub.init(app)
        idle()
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end && SharedPrefs.getInstance().preferences!!.getString("", "").isNullOrEmpty()) Thread.sleep(20)
        Thread.sleep(100)
        if (bmsBody != null) {
            // the handler takes the config, then stops at a hash whose algorithm name is hidden (blank)
            assertTrue(runCatching { bms(200, bmsBody) }.exceptionOrNull() is NoSuchAlgorithmException)
        }
        WCommercialSDK.setOpenLog(true)
        register()
        idle()
    }

    private fun response(code: Int, body: String) = Response.Builder()
        .request(Request.Builder().url("http://localhost/").build()).protocol(Protocol.HTTP_1_1).code(code).message("")
        .body(body.toResponseBody()).build()

    private val call get() = NetworkUtils.httpClient.newCall(Request.Builder().url("http://localhost/").build())

    /** The BMS config URL is hidden (blank) and can't be requested: hand its handler the response it would have got. */
    private fun bms(code: Int, body: String) = ConfigCallback().onResponse(call, response(code, body))

    /** The IP lookup URL is hidden (blank) too: the same for its handler. */
    private fun ipLookup(nation: String, province: String) = IpLookupCallback().onResponse(call,
        response(200, """{"code":0,"msg":"","data":{"nation_name_en_abbr":"$nation","province":"$province"}}"""))

    @Test
    fun startRunsItsStepsAndTheBmsConfigStartsAdsAndBillingAndReachesHost() {
        start("""{"":{"":0}}""")
        assertEquals(listOf("onAdjustCallBack" to listOf<Any?>(true), "onBMSConfigCallBack" to listOf<Any?>(true, """{"":0}""")),
            rec.calls.filter { it.first == "onAdjustCallBack" || it.first == "onBMSConfigCallBack" })
        assertSame(TDAnalytics.sInstances["td-push"], AnalyticsHelper.getSdk())
        assertSame(app, AppEventsLogger.getActivatedApplication())
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.contains(NetworkMonitor.networkCallback))
        assertTrue(AdsSdkHub.adsInitialized)
        assertTrue(PurchaseTracker.initialized)
    }

    @Test
    fun bmsConfigAskingConsentOpensTheDialogWhoseAnswerStartsAds() {
        config(); AdsSdkHub.appInitialized = true
        register()
        LocaleDialogHelper.ipLookupSent = true // the IP lookup's URL is hidden (blank): it counts as sent
        // the config's JSON keys are hidden (blank): every field reads the one blank key; 1 = consent wanted
        bms(200, """{"":{"":1}}""")
        assertEquals(listOf(listOf<Any?>(true, """{"":1}""")), args("onBMSConfigCallBack"))
        assertEquals("""{"":1}""", WCommercialSDK.getOnlineConfig())
        assertFalse(AdsSdkHub.adsInitialized)
        // the IP lookup's handler stops at a hash whose algorithm name is hidden (blank): give its answer "region listed" as it would
        LocaleDialogHelper.resultCallback!!.onCall(true)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(AppLovinPrivacySettings.isDoNotSell(app))
        assertEquals(3, AdSettings.getDataProcessingOptions().size) // do not sell: Facebook's data use is limited too
        assertTrue(AdsSdkHub.adsInitialized)
    }

    @Test
    fun deviceFactsComeFromTheStartAndTheIpLookup() {
        assertEquals("", WCommercialSDK.getGaId())
        start(null)
        val id = WCommercialSDK.getGaId()!!
        assertTrue(id, id.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}"))) // no Play services: an id made here
        // the IP lookup's handler stores the country, then stops at a hash whose algorithm name is hidden (blank)
        assertTrue(runCatching { ipLookup("DE", "Bavaria") }.exceptionOrNull() is NoSuchAlgorithmException)
        assertEquals("DE", WCommercialSDK.getCountryCode())
        assertEquals(id, WCommercialSDK.getGaId())
        assertEquals(app.getString(R.string.wonder_os_google_max_version), WCommercialSDK.getSDKVersionName(host))
    }

    @Test
    fun levelWinTracksItsAdjustEventEachTimeAndLogsItsFacebookValueOnce() {
        config(); AdsSdkHub.appInitialized = true
        FacebookSdk.sdkInitialize(app, null) // init starts Facebook under a hidden meta-data name: start it as init would
        register()
        // the level keys have hidden (blank) prefixes and the config parse keys its maps by the blank key: set the maps it would have made
        NetworkUtils.parsedParams = linkedMapOf("7" to "adj-level7")
        NetworkUtils.parsedMap = mapOf("7" to 2.5)
        val tracked = Adjust.getTrackedEvents().size
        WCommercialSDK.setLevelWin(7); WCommercialSDK.setLevelWin(7); WCommercialSDK.setLevelWin(8)
        AdjustTrackUtils.trackEvent(AdjustEvent("adj-shop"))
        assertEquals(listOf("adj-level7", "adj-level7", "adj-shop"), Adjust.getTrackedEvents().drop(tracked).map { it.eventToken })
        assertEquals(listOf("7" to 2.5), AdsSdkHub.eventsLogger!!.loggedEvents.map { it.name to it.valueToSum })
    }

    @Test
    fun onDestroyEndsBillingNetworkMonitorAndVibration() {
        start("""{"":{"":0}}""")
        val vibrator = app.getSystemService(Vibrator::class.java)
        VibratorHelper.vibrator = vibrator // looked up by a hidden (blank) name: set what the lookup would have set
        WCommercialSDK.vibrate(5_000)
        val billing = PurchaseTracker.listener.billingClient!!
        assertTrue(billing.isReady && shadowOf(vibrator).isVibrating)
        WCommercialSDK.onDestroy()
        assertFalse(billing.isReady)
        assertTrue(shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.isEmpty())
        assertFalse(shadowOf(vibrator).isVibrating)
        assertNull(VibratorHelper.vibrator)
    }

    @Test
    fun bmsResponseFieldsAreParsedAndFallBackToDefaultsWhenAbsent() {
        LocaleDialogHelper.ipLookupSent = true // the IP lookup (hidden URL) counts as sent
        // the config's JSON keys are hidden (blank): every field reads the one blank key, so one body fills one kind of field
        bms(200, """{"":{"":1}}""")
        NetworkUtils.apply {
            assertEquals(listOf(1, 1, 1, 1), listOf(timeoutSeconds, consentSwitch, logSwitch, analyticsLogSwitch))
            assertEquals(listOf(1, 0, 0, 0), interstitialRules.toList())
            assertFalse(configLoadFailed); assertTrue(isConfigured)
        }
        assertTrue(AnalyticsHelper.debugMode && AnalyticsHelper.trackEnabled)
        bms(200, """{"":{"":[3,1,2,5]}}""")
        NetworkUtils.apply {
            assertEquals(listOf(30, 0, 1, 0), listOf(timeoutSeconds, consentSwitch, logSwitch, analyticsLogSwitch))
            assertEquals(listOf(listOf(3, 1, 2, 5)), listOf(interstitialRules, splashRules, autoTrackTypes).map { it.toList() }.distinct())
            assertTrue(priceOverrides.isEmpty())
            assertEquals("""{"":[3,1,2,5]}""", onlineConfig)
        }
        assertFalse(AnalyticsHelper.debugMode || AnalyticsHelper.trackEnabled)
        bms(200, """{"":{"":[{"productId":"coins","dollar_price":"1.99"}]}}""")
        assertEquals(mapOf("coins" to "1.99"), NetworkUtils.priceOverrides)
        assertEquals(listOf(listOf(1, 0, 0, 0), listOf(0, 0, 0, 0), listOf(2, 32)),
            listOf(NetworkUtils.interstitialRules, NetworkUtils.splashRules, NetworkUtils.autoTrackTypes).map { it.toList() })
    }

    @Test
    fun bmsFailuresReportNoConfigOnceAndBackOffUntilAnAnswer() {
        config(); AdsSdkHub.appInitialized = true
        register()
        ConfigCallback().onFailure(call, IOException("offline"))
        assertTrue(NetworkUtils.configLoadFailed)
        assertEquals(1.0, NetworkUtils.failCount, 0.0)
        NetworkUtils.configLoadFailed = false
        bms(500, "")
        assertTrue(NetworkUtils.configLoadFailed)
        NetworkUtils.configLoadFailed = false
        bms(200, """{"other":{}}""")
        assertTrue(NetworkUtils.configLoadFailed)
        assertNull(WCommercialSDK.getOnlineConfig())
        assertEquals(0.0, NetworkUtils.failCount, 0.0)
        assertEquals(listOf(listOf<Any?>(false, null)), args("onBMSConfigCallBack"))
        AdsSdkHub.config = Gson().fromJson("""{"config_version":2000}""", SDKConfig::class.java); NetworkUtils.lastRequestTime = 0
        NetworkUtils.requestConfigIfDue() // no request settings: nothing is sent, and no request is left pending
        assertFalse(NetworkUtils.isRequesting)
    }

    @Test
    fun networkBackBeforeItsLossIsAppliedLeavesTheMonitorConnected() {
        NetworkMonitor.isConnectedLiveData.value = true
        NetworkMonitor.isConnectedLiveData.postValue(false) // the loss, posted to the main thread and not applied yet
        NetworkStateCallback().onAvailable(ShadowNetwork.newInstance(1))
        idle()
        assertTrue(NetworkMonitor.isConnectedLiveData.value!!)
    }

    @Test
    fun consentIsNotAskedWhenTheConfigWantsNoneOrTheRegionIsUnknown() {
        fun run(consent: Int) {
            reset(); config(); AdsSdkHub.appInitialized = true
            LocaleDialogHelper.ipLookupSent = true // the IP lookup's URL is hidden (blank): it counts as sent
            register()
            bms(200, """{"":{"":$consent}}""")
        }
        run(1)
        assertFalse("consent wanted: ads wait for the region", AdsSdkHub.adsInitialized)
        IpLookupCallback().onFailure(call, IOException("offline"))
        assertTrue("region unknown: ads start without asking", AdsSdkHub.adsInitialized)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(AppLovinPrivacySettings.isDoNotSell(app))
        run(0)
        assertTrue("no consent wanted: ads start at once", AdsSdkHub.adsInitialized)
    }

    @Test
    fun licenceCheckRefusesAnAppThatNoListedSignatureMatches() {
        val cert = Signature("308201a2a003020102020900c5")
        val signing = ReflectionHelpers.callConstructor(SigningInfo::class.java)
        Shadow.extract<ShadowSigningInfo>(signing).apply { setSignatures(arrayOf(cert)); setPastSigningCertificates(arrayOf(cert)) }
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signingInfo = signing
        fun hex(alg: String, bytes: ByteArray) = MessageDigest.getInstance(alg).digest(bytes).joinToString("") { "%02x".format(it) }
        val own = hex("SHA-256", cert.toByteArray())
        // loadSdkConfig lists its own names (hidden, blank) and the config's `fool` names: here other certificates', one a digit off
        val listed = listOf("", hex("SHA-256", byteArrayOf(1, 2, 3)), hex("SHA-1", byteArrayOf(1, 2, 3)).uppercase().chunked(2).joinToString(":"),
            own.dropLast(1) + (if (own.last() == '0') '1' else '0'))
        assertEquals(listOf(false, false, false, false), listed.map { FoolTools.isFool(app, it) })
    }

    @Test
    fun elfCheckSortsLibrariesByThe16KbAlignmentOfTheirLoadSegments() {
        val apk = File.createTempFile("app", ".apk").apply { deleteOnExit() }
        ZipOutputStream(apk.outputStream()).use { zip ->
            mapOf(
                "lib/arm64-v8a/libnew.so" to elf(0x4000), "lib/arm64-v8a/libbig.so" to elf(0x10000, ByteOrder.BIG_ENDIAN),
                "lib/arm64-v8a/libold.so" to elf(0x1000), "lib/armeabi-v7a/libarm.so" to elf(0x4000, machine = 0x28),
                "lib/arm64-v8a/libcut.so" to ByteArray(16)
            ).forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        app.applicationInfo.sourceDir = apk.path
        val found = ElfAlignChecker.scanApk(app) // its entry filter (prefix, suffix) is hidden (blank): every entry is read
        assertEquals(listOf("lib/arm64-v8a/libnew.so", "lib/arm64-v8a/libbig.so"), found.items)
        assertEquals(listOf("lib/arm64-v8a/libold.so"), found.pending)
        assertEquals(setOf("lib/arm64-v8a/libold.so", "lib/arm64-v8a/libcut.so"), found.index.keys)
        assertEquals(setOf("lib/armeabi-v7a/libarm.so"), found.extras.keys)
    }

    /** A 64-bit ELF header with one PT_LOAD program header of alignment [align]. */
    private fun elf(align: Long, order: ByteOrder = ByteOrder.LITTLE_ENDIAN, machine: Int = 0xB7): ByteArray =
        ByteBuffer.allocate(0x40 + 56).order(order).apply {
            put(byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte(), 2, if (order == ByteOrder.BIG_ENDIAN) 2 else 1))
            putShort(0x12, machine.toShort()); putLong(0x20, 0x40); putShort(0x36, 56); putShort(0x38, 1)
            putInt(0x40, 1); putLong(0x40 + 48, align)
        }.array()
}
