/*
 * Reply decoded from /u/profile, with result, message, action and subscription details.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Profile_Res(
    val Result: Int,
    val Message: String,
    val Action: String,
    val SubType: Int,
    val SubEndTime: String,
    val SubProductID: String
)
