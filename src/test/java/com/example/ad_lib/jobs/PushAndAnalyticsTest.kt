/*
 * Checks the push and analytics paths: the Firebase token and message handling of
 * MyFirebaseMessagingService, the notification permission flag, the StatisticsUtils calls with
 * their cache before analytics starts, and MyWorker. Tests that need analytics first call
 * startAnalytics, which sets AdsSdkHub.config and starts AnalyticsHelper from its thConfig.
 * Records of the analytics instance for app id td-push are then read back, and seen marks how many
 * were already there so each check sees only new records. Host callbacks come back through rec.
 * tearDown clears the AdsSdkHub and AnalyticsHelper fields a test may have set.
 */
package com.example.ad_lib.jobs

import ad.core.AdsSdkHub
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import app.util.AnalyticsHelper
import cn.thinkingdata.analytics.TDAnalytics
import com.example.ad_lib.firebase.MyFirebaseMessagingService
import com.example.ad_lib.firebase.MyWorker
import com.example.ad_lib.sdk.StatisticsUtils
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.SDKConfig
import androidx.work.impl.utils.futures.SettableFuture
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import java.time.Duration
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl

@RunWith(RobolectricTestRunner::class)
class PushAndAnalyticsTest {
    private val rec = Recorder()
    private lateinit var host: Activity
    /**
     * Position in records() up to which entries have already been looked at; newRecords moves it
     * forward.
     */
    private var seen = 0

    @Before
    fun setUp() {
        host = hostActivity(rec)
        // Analytics state is static, so clearing it makes each test begin with analytics not
        // running.
        AnalyticsHelper.sdkInstance = null; AnalyticsHelper.initialized = false
    }

    @After
    fun tearDown() {
        endHost(); AdsSdkHub.pendingIntent = null; AdsSdkHub.attribution = null; AdsSdkHub.adjustInitialized = false
        // The attribution timer is cancelled before its reference is dropped, so it cannot fire
        // into a later test.
        AdsSdkHub.attributionTimer?.cancel(); AdsSdkHub.attributionTimer = null
        AnalyticsHelper.sdkInstance = null; AnalyticsHelper.initialized = false
    }

    private fun startAnalytics() {
        // init stops at hidden names before it reads the config asset and starts analytics: set that config and start it as init does
        AdsSdkHub.config = Gson().fromJson(
            """{"config_version":2000,"maxAppKey":"k","requestConfig":{"app_name":"a","app_id":"app1"},"ajConfig":{"token":"t"},
               "thConfig":{"app_id":"td-push","server_url":"https://td.example"}}""", SDKConfig::class.java
        )
        // thConfig carries app id td-push, the key under which records() finds the instance.
        AnalyticsHelper.initFromConfig(host.application, AdsSdkHub.config!!.thConfig)
        idle()
        // Records made while starting are skipped, so newRecords returns only what the test itself
        // causes.
        seen = records().size
    }

    /**
     * An instance not yet created reads as no records, so newRecords also works before analytics
     * starts.
     */
    private fun records() = TDAnalytics.sInstances["td-push"]?.records ?: emptyList()

    /** What the analytics stand-in recorded since the last call: (type, event name, properties). */
    private fun newRecords() = records().drop(seen).also { seen = records().size }

    /**
     * Argument lists of every host callback with that name, in call order.
     */
    private fun calls(name: String) = rec.calls.filter { it.first == name }.map { it.second }

    @Test
    fun initFirebaseMessageFetchesTokenThatTheMessagingServiceHandsToHost() {
        // init stops at isMainProcess's hidden-name lookup before it makes the Firebase app: make it as init would have
        FirebaseApp.initializeApp(host.application)
        WCommercialSDK.initFirebaseMessage(host, Intent(host, host.javaClass))
        // Advances the main looper by 1.9 s, so work posted with a delay up to that has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900))
        // the new token made Firebase ask Android to start the app's messaging service: start it as Android would
        val start = shadowOf(host.application).nextStartedService
        assertEquals(MyFirebaseMessagingService::class.java.name, start.component?.className)
        // startCommand hands the token intent to the service, which passes the token on to the
        // host.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, start).create().startCommand(0, 1)
        val token = start.getStringExtra(FirebaseMessagingService.EXTRA_TOKEN)
        assertTrue(!token.isNullOrBlank())
        // The host sees exactly one callback: success, the token, and a null third argument.
        assertEquals(listOf(listOf(true, token, null)), calls("onFCMTokenCallBack"))
    }

    @Test
    fun pushMessageIsTrackedAndPostedAndItsClickReachesHost() {
        startAnalytics()
        WCommercialSDK.initFirebaseMessage(host, Intent(host, host.javaClass))
        // the notification manager is looked up by a hidden (blank) name: let the app's context hand it out under that name
        val nm = host.getSystemService(NotificationManager::class.java)
        Shadow.extract<ShadowContextImpl>(host.application.baseContext).setSystemService("", nm)
        // the push id's data key is hidden (blank): the message carries the id under that blank key
        val push = Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra(RemoteMessage.KEY_FROM, "sender-1")
            .putExtra("", "push-7").putExtra(RemoteMessage.KEY_NOTIFICATION_TITLE, "Sale")
            .putExtra(RemoteMessage.KEY_NOTIFICATION_BODY, "Half price today")
        // The message is delivered the way Android would start the service for it.
        Robolectric.buildService(MyFirebaseMessagingService::class.java, push).create().startCommand(0, 1)

        val received = newRecords()
        // The push id is first appended to a user list property, then tracked as an event.
        assertEquals(listOf("user_uniqAppend", "track"), received.map { it.type })
        assertEquals("push-7", received[0].properties.getJSONArray("").getString(0))
        assertEquals("push-7", received[1].properties.getString(""))
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("Sale", shadowOf(posted).contentTitle)
        assertEquals("Half price today", shadowOf(posted).contentText)
        // The notification's PendingIntent opens the host activity; its saved intent is what a tap
        // would deliver.
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(host.javaClass.name, opened.component?.className)

        // the user taps the notification: the host activity gets its intent and hands it to the SDK
        WCommercialSDK.onNewIntent(opened)
        assertEquals(listOf(listOf("push-7")), calls("onPushMessageClick"))
        // The click also tracks exactly one event carrying the push id.
        assertEquals("push-7", newRecords().single().properties.getString(""))

        // a message with a notification and no data: it is posted, and tracks nothing
        Robolectric.buildService(MyFirebaseMessagingService::class.java, Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
            .putExtra(RemoteMessage.KEY_NOTIFICATION_TITLE, "News")).create().startCommand(0, 1)
        assertEquals("News", shadowOf(shadowOf(nm).allNotifications.single()).contentTitle)
        // Without the data key there is no push id, so nothing is tracked.
        assertEquals(0, newRecords().size)
    }

    @Test
    fun notificationPermissionAnswerSetsTheAnalyticsUserFlagOnChangeOnly() {
        startAnalytics()
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        // Two grants arrive under request code 999; only the first changes the flag, so only one
        // user_set true is recorded.
        WCommercialSDK.onRequestPermissionsResult(999, arrayOf(""), granted)
        WCommercialSDK.onRequestPermissionsResult(999, arrayOf(""), granted)
        // A denial under request code 1 records nothing; the later denial under 999 flips the flag
        // to false.
        WCommercialSDK.onRequestPermissionsResult(1, arrayOf(""), intArrayOf(PackageManager.PERMISSION_DENIED))
        WCommercialSDK.onRequestPermissionsResult(999, arrayOf(""), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("user_set" to true, "user_set" to false), newRecords().map { it.type to it.properties.get("") })
    }

    @Test
    fun statisticsUtilsRecordsUserPropertiesEventsAndSuperPropertiesAndFormatsTimes() {
        startAnalytics()
        // A user property is recorded as user_setOnce, with no event name.
        StatisticsUtils.trackUserProperty("""{"level":3}""")
        StatisticsUtils.trackUserEvent("level_up", """{"level":4}""")
        StatisticsUtils.setSuperProperties("""{"channel":"gp"}""")
        StatisticsUtils.trackEvent("shop_open", """{"tab":"gems"}""")
        StatisticsUtils.trackEvent("app_rate")
        val got = newRecords()
        assertEquals(listOf("user_setOnce" to null, "track" to "level_up", "track" to "shop_open", "track" to "app_rate"),
            got.map { it.type to it.eventName })
        assertEquals(3, got[0].properties.getInt("level"))
        assertEquals(4, got[1].properties.getInt("level"))
        assertEquals("gems", got[2].properties.getString("tab"))
        // Super properties apply only to events tracked after setSuperProperties; level_up,
        // tracked before it, lacks channel.
        assertEquals(listOf(false, true, true), got.drop(1).map { it.properties.has("channel") })
        // the analytics time zone's id is hidden (blank): TimeZone.getTimeZone("") is GMT
        assertEquals("1970-01-02 10:17:36.789", StatisticsUtils.getTimeByTimeMillis(123_456_789L))
        assertEquals("1970-01-02 10:17:36.789", StatisticsUtils.getTimeByDate(Date(123_456_789L)))
    }

    @Test
    fun eventsWaitInTheCacheUntilAnalyticsIsThereThenFlushInOrderOnce() {
        // No startAnalytics here, so analytics is not running when the events are made.
        seen = records().size
        StatisticsUtils.trackUserProperty("""{"n":1}""")
        StatisticsUtils.trackEvent("a", """{"n":2}""")
        StatisticsUtils.trackUserEvent("b", """{"n":3}""")
        // Until analytics runs, the time formatter yields an empty string.
        assertEquals("", StatisticsUtils.getTimeByTimeMillis(0))
        // The three calls are kept back, not recorded.
        assertEquals(0, newRecords().size)

        startAnalytics()
        // The first event after start flushes the cache ahead of itself, keeping call order 1, 2,
        // 3, then 4.
        StatisticsUtils.trackEvent("c", """{"n":4}""")
        val flushed = newRecords()
        assertEquals(listOf(1, 2, 3, 4), flushed.map { it.properties.getInt("n") })
        assertEquals("c", flushed.last().eventName)
        StatisticsUtils.trackEvent("d", """{"n":5}""")
        // The flush emptied the cache, so d is recorded alone.
        assertEquals(listOf("d"), newRecords().map { it.eventName })
    }

    @Test
    fun myWorkerDoWorkSucceeds() {
        // Runs submitted work on the calling thread, so no other thread is involved.
        val direct = Executor { it.run() }
        // Attempt count and generation are 0, and the direct executor serves as both background
        // and task executor. The two lambdas answer progress and foreground updates with futures
        // that are never set.
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, direct,
            WorkManagerTaskExecutor(direct), WorkerFactory.getDefaultWorkerFactory(),
            { _, _, _ -> SettableFuture.create<Void>() }, { _, _, _ -> SettableFuture.create<Void>() }
        )
        // WorkManager starts a Worker through startWork, which runs doWork on the background executor
        assertEquals(ListenableWorker.Result.success(), MyWorker(host.application, params).startWork().get())
    }
}
