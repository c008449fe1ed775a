/*
 * Serializable payload carrying a login's user, token, device and channel identifiers.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Login_Req(
    val UID: String,
    val Token: String,
    val DID: String,
    val DIDType: String,
    val Channel: String,
    val ChanUID: String
)
