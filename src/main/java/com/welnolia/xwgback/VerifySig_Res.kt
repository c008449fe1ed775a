/*
 * Serializable response pairing an integer Result code with a Message string.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class VerifySig_Res(
    val Result : Int,
    val Message : String
)
