/*
 * Serializable login reply holding a numeric result, a message and an action string.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Login_Res(
    val Result: Int,
    val Message: String,
    val Action: String
)
