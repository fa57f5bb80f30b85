/*
 * Serializable pair of mutable strings, an app id and a server URL.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class ThinkingConfig(

    var app_id: String,

    var server_url: String,

    )
