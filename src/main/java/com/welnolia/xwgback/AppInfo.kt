/*
 * Holds a name and URL pair, with serialization provided by kotlinx.serialization.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class AppInfo(
    val Name: String,
    val Url: String
)
