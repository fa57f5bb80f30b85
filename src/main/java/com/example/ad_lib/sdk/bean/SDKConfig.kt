/*
 * Holds the whole ad SDK configuration as one kotlinx.serialization model: a version number, an
 * app key, nullable ad position lists per ad format, nested request, AJ, GP and optional thinking
 * configs, plus optional terms and privacy URLs.
 */
package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * No property has a default value, so with default Json settings every key must be present when
 * decoding; the nullable ones may carry null.
 */
@Serializable
data class SDKConfig(
    /**
     * 版本
     */
    var config_version:Int,
    /**
     * MAX key
     */
    var maxAppKey:String,
    /**
     * 开屏广告配置
     */
    var splashAdPos:MutableList<String>?,
    /**
     * 横幅广告配置
     */
    var bannerAdPos:MutableList<String>?,
    /**
     * 插屏广告配置
     */
    var interAdPos:MutableList<String>?,
    /**
     * 激励广告配置
     */
    var rewardAdPos:MutableList<String>?,
    /**
     * 原生广告配置
     */
    var nativeAdPos:MutableList<String>?,

    /**
     * 一些请求
     */
    var requestConfig:RequestConfig,
    var ajConfig: AjConfig,
    var thConfig: ThinkingConfig?,
    var gpConfig:GpConfig,

    var fool:MutableList<String>?,
    var urlOfTerms:String?,
    var urlOfPrivacy:String?,

)
