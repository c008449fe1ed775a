/*
 * Serializable request record pairing UID and Token with an OutTradeNo value.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class WxPostPay_Req(
    val UID: String,
    val Token: String,
    val OutTradeNo: String
)
