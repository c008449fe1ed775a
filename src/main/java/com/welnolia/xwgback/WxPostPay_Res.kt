/*
 * Serializable record of a result code, message, action and subscription type, end time and
 * product ID.
 */
package com.welnolia.xwgback

@kotlinx.serialization.Serializable
data class WxPostPay_Res(
	val Result: Int ,
	val Message: String ,
	val Action: String ,
	val SubType: Int ,
	val SubEndTime:String ,
	val SubProductID: String
) {
}
