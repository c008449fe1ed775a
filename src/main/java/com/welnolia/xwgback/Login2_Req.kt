/*
 * A six-string record that kotlinx.serialization encodes and decodes, using the property names
 * exactly as written as keys.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Login2_Req(
    val UID: String,
    val Token: String,
    val DID : String,
    val DIDType : String,
    val Channel : String,
    val ChanUID : String
)
