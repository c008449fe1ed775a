/*
 * Serializable data class with the same UID and Token string fields as Apps_Req.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Config_Req (
    val UID: String,
    val Token: String
)
