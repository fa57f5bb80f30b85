package com.example.ad_lib.example

import android.app.Application
import com.example.ad_lib.sdk.WCommercialSDK

/** The example host app: starts the SDK as an app would, in its Application. */
class ExampleApp : Application() {
    override fun onCreate() {
        super.onCreate()
        WCommercialSDK.init(this)
    }
}
