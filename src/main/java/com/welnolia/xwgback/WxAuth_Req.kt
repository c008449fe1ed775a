/*
 * Serializable request with three required, non-null strings: Code, DID and DIDType.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class WxAuth_Req(
    val Code : String,
    val DID : String,
    val DIDType :String
)
