/*
 * Four mutable strings that kotlinx.serialization encodes and decodes by property name; all are
 * required, having no defaults.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

@Serializable
data class AdConfigBean(
    var name: String,
    var type: String,
    var business: String ,
    var adPosition: String
)
