package com.example.ad_lib.example

import android.app.Application
import android.content.Context
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the example host under Robolectric: the app's onCreate (which starts the SDK), then the activity,
 * presses each button, idles the main looper and prints what happened. Run by the README's start command;
 * not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRunner {
    @Test
    fun run() {
        val app = ExampleApp()
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        attach.isAccessible = true
        attach.invoke(app, RuntimeEnvironment.getApplication().baseContext)
        step("Application.onCreate -> WCommercialSDK.init") { app.onCreate() }
        val activity = step("ExampleActivity.onCreate -> setOpenLog, registerSDKCallBack") {
            Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        } ?: return
        for (button in activity.buttons) {
            step("press \"${button.text}\"") { button.performClick() }
        }
        step("idle the main looper for 10 s") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10)) }
    }

    private fun <T> step(name: String, block: () -> T): T? {
        println("== $name")
        return try {
            block().also { shadowOf(Looper.getMainLooper()).idle(); println("   done") }
        } catch (e: Throwable) {
            println("   stopped: $e")
            e.stackTrace.take(6).forEach { println("     at $it") }
            null
        }
    }
}
