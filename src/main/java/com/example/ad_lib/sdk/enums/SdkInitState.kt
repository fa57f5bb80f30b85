/*
 * Start-up state of the ad SDK; the tests reset it to NONE, and it then becomes FAIL or SUCCESS.
 */
package com.example.ad_lib.sdk.enums

/**
 * SDK 初始化状态
 */
enum class SdkInitState {
    NONE,
    FAIL,
    SUCCESS
}
