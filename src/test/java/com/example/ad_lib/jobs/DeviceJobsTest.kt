/*
 * Exercises the SDK's device jobs under Robolectric: the Play in-app review request and the
 * vibrator calls. ShadowReviewManager replaces ReviewManager, so a test can either get a review
 * flow, which records the activity it was launched for, or a failed review-info request. Its two
 * companion fields are shared static state that tearDown puts back. Each test runs against an
 * activity from hostActivity(rec), whose host callbacks land in rec.calls. Robolectric's
 * ShadowVibrator reports what the vibrator was asked to do.
 */
package com.example.ad_lib.jobs

import ad.core.AdsSdkHub
import app.util.VibratorHelper
import android.app.Activity
import android.os.Vibrator
import com.example.ad_lib.sdk.WCommercialSDK
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowVibrator
import org.robolectric.util.ReflectionHelpers

/** Play review as the tests arrange it: the review flow is recorded, or no review info is handed out. */
@Implements(ReviewManager::class)
class ShadowReviewManager {
    /**
     * When denied, a failed task means Play hands out no review info; otherwise a ReviewInfo is
     * built through reflection.
     */
    @Implementation
    fun requestReviewFlow(): Task<ReviewInfo> = if (denied) Tasks.forException(IllegalStateException("no review info"))
        else Tasks.forResult(ReflectionHelpers.callConstructor(ReviewInfo::class.java))

    /**
     * Completes at once and records the activity the flow ran for, so a test can tell the review
     * flow was reached.
     */
    @Implementation
    fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> = Tasks.forResult<Void>(null).also { launchedFor = activity }

    /**
     * These are static, so tearDown must reset both between tests.
     */
    companion object { var denied = false; var launchedFor: Activity? = null }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowReviewManager::class], instrumentedPackages = ["com.google.android.play.core.review"])
class DeviceJobsTest {
    private val rec = Recorder()
    private lateinit var host: Activity
    private lateinit var vibrator: Vibrator

    @Before
    fun setUp() {
        host = hostActivity(rec)
        vibrator = host.application.getSystemService(Vibrator::class.java)
        // VibratorHelper looks the vibrator up by a hidden (blank) name: set what that lookup would have set
        VibratorHelper.vibrator = vibrator
    }

    @After
    fun tearDown() {
        endHost(); VibratorHelper.vibrator = null; ShadowReviewManager.denied = false; ShadowReviewManager.launchedFor = null
    }

    /**
     * Robolectric keeps vibration effect segments in a static field of ShadowVibrator; their
     * string form is searched for the amplitude each call used.
     */
    private fun segments() = ReflectionHelpers.getStaticField<List<Any>>(ShadowVibrator::class.java, "vibrationEffectSegments").toString()

    @Test
    fun requestReviewLaunchesTheReviewFlowForTheActivity() {
        // Idling lets the review tasks' listeners run before the asserts.
        WCommercialSDK.requestReview(host); idle()
        assertSame(host, ShadowReviewManager.launchedFor)
        // A launched review opens no store page and sends no host callback.
        assertNull(shadowOf(host).nextStartedActivity)
        assertTrue(rec.calls.isEmpty())
    }

    @Test
    fun vibrationJobsDriveTheVibrator() {
        val shadow = shadowOf(vibrator)
        WCommercialSDK.vibrate(40)
        assertArrayEquals(longArrayOf(40), shadow.pattern)
        // A one-argument vibrate uses amplitude -1.0, while the two-argument call with 300 ends up
        // as full amplitude 1.0.
        assertTrue(segments(), segments().contains("amplitude=-1.0"))
        WCommercialSDK.vibrate(30, 300)
        assertTrue(segments(), segments().contains("amplitude=1.0"))
        WCommercialSDK.vibratePattern(longArrayOf(0, 100, 50, 100), intArrayOf(0, 255, 0, 128), 1)
        assertArrayEquals(longArrayOf(0, 100, 50, 100), shadow.pattern)
        // The repeat index 1 is passed through unchanged because it lies inside the four timings.
        assertEquals(1, shadow.repeat)
        assertTrue(shadow.isVibrating)
        WCommercialSDK.vibrateCancel()
        assertTrue(shadow.isCancelled)
        assertFalse(shadow.isVibrating)
    }

    @Test
    fun vibratePatternChecksItsArguments() {
        val shadow = shadowOf(vibrator)
        fun tried(timings: LongArray, amplitudes: IntArray, repeat: Int): Boolean {
            // Resetting before each try makes isVibrating reflect only this call.
            ShadowVibrator.reset()
            WCommercialSDK.vibratePattern(timings, amplitudes, repeat)
            return shadow.isVibrating
        }
        // Each rejected argument set leaves the vibrator idle.
        assertFalse("empty timings", tried(longArrayOf(), intArrayOf(), -1))
        assertFalse("empty amplitudes", tried(longArrayOf(100), intArrayOf(), -1))
        assertFalse("length mismatch", tried(longArrayOf(100, 50), intArrayOf(255), -1))
        assertTrue(tried(longArrayOf(100, 50, 80), intArrayOf(255, 0, 90), 7))
        // A repeat of 7 is past the last index of three timings, so it becomes 2.
        assertEquals("repeat past the end → last index", 2, shadow.repeat)
        assertTrue(tried(longArrayOf(100, 50), intArrayOf(255, 0), -5))
        assertEquals("repeat below -1 → no repeat", -1, shadow.repeat)
        // With the SDK marked uninitialised, even valid arguments are refused.
        AdsSdkHub.appInitialized = false
        assertFalse("before init", tried(longArrayOf(100), intArrayOf(255), -1))
    }

    @Test
    fun reviewWithoutReviewInfoOpensStorePageOrReportsFail() {
        ShadowReviewManager.denied = true
        // With no review info, the SDK falls back to starting an activity whose data is the
        // package name.
        WCommercialSDK.requestReview(host); idle()
        val store = shadowOf(host).nextStartedActivity
        assertEquals(host.packageName, store.data.toString())
        assertTrue(rec.calls.isEmpty())

        // checkActivities(true) makes starting an unresolvable activity throw. The store-page
        // fallback then fails, and onReviewTriggerFail is sent with a blank message.
        shadowOf(host.application).checkActivities(true)
        WCommercialSDK.requestReview(host); idle()
        assertEquals(listOf("onReviewTriggerFail" to listOf<Any?>("")), rec.calls)
        // The review flow itself never ran in this case.
        assertNull(ShadowReviewManager.launchedFor)
    }
}
