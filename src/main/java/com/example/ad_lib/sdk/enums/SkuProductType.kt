/*
 * How a bought product is handled; only SUBSCRIPTION makes ProductInfo read subscription pricing
 * phases.
 */
package com.example.ad_lib.sdk.enums

/**
 * 商品类型
 */
enum class SkuProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    SUBSCRIPTION
}
