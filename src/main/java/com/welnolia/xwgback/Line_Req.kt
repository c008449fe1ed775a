/*
 * Serializable request holding UID, Token and DID strings for kotlinx.serialization.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Line_Req(val UID: String, val Token: String, val DID: String)
