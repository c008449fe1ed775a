/*
 * Serializable data class holding an Int result, a message, and AppInfo values keyed by String.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Apps_Res (
    val Result: Int,
    val Message: String,
    val Apps: Map<String,AppInfo>
)
