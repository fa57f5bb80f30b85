/*
 * Request model whose six mutable fields are encoded with kotlinx.serialization.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming a property changes its encoded key.
 */
@Serializable
internal data class UnAckOrderRequest(
    var app_id:String,
    var gaid:String,
    var ts:Int,
    var ver:String,
    var sdk_ver:String,
    var tz:String
)
