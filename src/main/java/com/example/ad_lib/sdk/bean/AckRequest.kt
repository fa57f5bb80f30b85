package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * Request body for a purchase acknowledgement.
 */
@Serializable
data class AckRequest(
    var app_id: String,
    var purchase_token: String,
    var ts: Int,
    var ver: String,
    var sdk_ver: String,
    var tz: String,
)
