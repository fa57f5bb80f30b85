/*
 * Carries an app name and app identifier as strings, serializable with kotlinx.serialization.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class RequestConfig(
    var app_name: String,
    var app_id: String,
)
