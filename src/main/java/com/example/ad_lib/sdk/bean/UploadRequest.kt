/*
 * Serializable, mutable request body that sends a purchase's purchase_data and signature with
 * app_id, product name, revenue, currency, order id and the ts, ver, sdk_ver and tz values.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class UploadRequest(
    var app_id: String,
    var purchase_data: String,
    var signature: String,
    var gaid: String,
    var w_type: Int,
    var w_product_name: String,
    var w_d_revenue: String,
    var w_revenue: Double,
    var w_currency: String,
    var w_order_id: String,
    var ts: Int,
    var ver: String,
    var sdk_ver: String,
    var tz: String,
)
