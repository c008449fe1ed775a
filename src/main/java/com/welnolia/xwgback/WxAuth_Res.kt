/*
 * Serializable reply record bundling status fields, UID, Token and a free-form string map.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class WxAuth_Res(
    val Result: Int,
    val Message: String,
    val Action: String,
    val UID: String,
    val Token: String,
    val Data: Map<String, String>
)
