/*
 * A single-method callback that hands over one result of any type, which may be null.
 */
package com.example.ad_lib.sdk.bean

/**
 * 通用回调
 */
interface WCallback {
    fun onCall(out: Any?)
}
