/*
 * A serializable result record whose fields are all non-nullable with no defaults, so decoding
 * fails if any key is missing.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Login2_Res(
    val Result: Int,
    val Message : String,
    val Action: String,
    val SubType: Int,
    val SubEndTime : String,
    val SubProductID: String,
    val Data: Map<String, String>
)
