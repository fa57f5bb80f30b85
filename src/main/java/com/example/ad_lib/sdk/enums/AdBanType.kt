/*
 * Ad kinds, each with a numeric code from 1 to 6 and a lowercase name; ALL is the sixth.
 */
package com.example.ad_lib.sdk.enums

/**
 * 去广告类型
 */
enum class AdBanType(
    val adType: Int,
    val adTypeName: String
) {
    REWARD(1, "reward"),
    INSERT(2, "insert"),
    BANNER(3, "banner"),
    NATIVE(4, "native"),
    SPLASH(5, "splash"),
    ALL(6, "all")
}
