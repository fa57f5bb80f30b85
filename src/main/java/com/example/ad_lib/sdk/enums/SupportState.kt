/*
 * The three answers to whether payment is available: SUPPORTED, DISCONNECTED or NOT_SUPPORTED.
 */
package com.example.ad_lib.sdk.enums

/**
 * 支付功能支持状态
 */
enum class SupportState {
    SUPPORTED,
    DISCONNECTED,
    NOT_SUPPORTED
}
