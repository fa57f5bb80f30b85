package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * The server's response to a purchase-acknowledgement request.
 */
@Serializable
data class AckResponse(
    val code: Int,
    val message: String,
)
