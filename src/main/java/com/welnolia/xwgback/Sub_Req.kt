/*
 * Serializable request payload whose capitalized property names become the serialized keys as
 * written.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Sub_Req (
    val UID: String,
    val Token: String,
    val ProductID: String,
    val OrgTransactionID: String,
    val Status: String
)
