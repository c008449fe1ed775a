/*
 * Serializable request with four required, non-null strings: UID, Token, Receipt and Signature.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class VerifySig_Req(
    val UID : String,
    val Token :  String,
    val Receipt: String,
    val Signature : String
)
