/*
 * Serializable server reply with a status code, a message and a nullable list of order entries.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class UnAckOrderResponse(val code: Int, val message: String, val data: List<UnAckOrderBean>?)
