/*
 * Serializable response pairing an integer result code with a message text.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Sub_Res (
    val Result: Int,
    val Message: String
)
