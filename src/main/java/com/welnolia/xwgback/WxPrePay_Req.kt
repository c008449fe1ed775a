/*
 * Serializable record of a user ID, token and product ID; the serialized keys use these exact
 * capitalized names.
 */
package com.welnolia.xwgback

@kotlinx.serialization.Serializable
data class WxPrePay_Req(
	val UID:String,
	val Token: String,
	val ProductID: String
) {
}
