/*
 * The three kinds of product query: INAPP, SUBS and COMBINED.
 */
package com.example.ad_lib.sdk.enums

/**
 * 商品查询类型
 */
enum class ProductType {
    INAPP,
    SUBS,
    COMBINED
}
