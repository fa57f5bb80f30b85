// Stand-in for the Firebase Analytics Kotlin extensions (com.google.firebase:firebase-analytics-ktx): Firebase.analytics.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

private val analyticsOfProcess = FirebaseAnalytics()

/** The one FirebaseAnalytics of this process. */
val Firebase.analytics: FirebaseAnalytics
    get() = analyticsOfProcess
