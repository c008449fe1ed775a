/*
 * Serializable prepay reply whose fields all have defaults, so keys missing from the input decode
 * as 0 or empty strings.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class WxPrePay_Res(
    val Result: Int= 0 ,
    val Message: String = "",
    val Action: String = "",
    val AppID: String = "",
    val PrepayId: String = "",
    val PartnerId: String = "",
    val TimeStamp: String = "",
    val NonceStr: String = "",
    val Package: String = "",
    val Sign: String = "",
    val OutTradeNo: String = ""
)
