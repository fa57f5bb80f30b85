/*
 * Builds a demo screen for the SDK. It turns logging on and registers the callback before any
 * button exists, then places one button per SDK call in a vertical column. The callback is a
 * dynamic proxy that prints each callback method's name and arguments, so no interface method has
 * to be written out by hand.
 */
package com.example.ad_lib.example

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.WCommercialSDKCallBack
import java.lang.reflect.Proxy

/** The example host's screen: registers a callback that prints every call, and a button per job. */
class ExampleActivity : Activity() {
    lateinit var buttons: List<Button>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WCommercialSDK.setOpenLog(true)
        WCommercialSDK.registerSDKCallBack(this, printingCallBack)
        // linkedMapOf keeps insertion order, so the buttons appear top to bottom in the order
        // listed here.
        val jobs = linkedMapOf<String, () -> Unit>(
            "Rewarded" to { WCommercialSDK.showRewardAd() },
            "Interstitial" to { WCommercialSDK.showInterAd() },
            "Banner" to { WCommercialSDK.showBannerAd() },
            "Purchase" to { WCommercialSDK.purchase(this, "example_product") },
            "Test panel" to { WCommercialSDK.showTestPanel() },
        )
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        buttons = jobs.map { (label, job) ->
            Button(this).apply { text = label; setOnClickListener { job() }; column.addView(this) }
        }
        setContentView(column)
    }

    companion object {
        /**
         * The proxy answers Object's own methods itself, comparing by identity. Every other call
         * is printed, and its Unit result only fits interface methods declared to return nothing.
         */
        val printingCallBack = Proxy.newProxyInstance(
            WCommercialSDKCallBack::class.java.classLoader, arrayOf(WCommercialSDKCallBack::class.java)
        ) { proxy, method, args ->
            when (method.name) {
                "hashCode" -> System.identityHashCode(proxy)
                "equals" -> proxy === args?.get(0)
                "toString" -> "printingCallBack"
                else -> println("callback: ${method.name}(${args?.joinToString() ?: ""})")
            }
        } as WCommercialSDKCallBack
    }
}
