/*
 * Body posted to /u/profile, identifying the user by UID and Token.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Profile_Req(
    val UID: String,
    val Token: String
)
