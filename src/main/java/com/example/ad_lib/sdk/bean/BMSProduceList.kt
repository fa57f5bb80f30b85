package com.example.ad_lib.sdk.bean

import kotlinx.serialization.Serializable

/**
 * 产品列表
 */
@Serializable
class BMSProduceList : ArrayList<ProduceBean>()
