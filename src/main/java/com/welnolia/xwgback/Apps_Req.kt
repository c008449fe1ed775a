/*
 * Serializable data class pairing a UID string with a Token string.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Apps_Req (
    val UID: String,
    val Token: String
)
