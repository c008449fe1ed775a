/*
 * Serializable response: integer Result, Message and Action strings, and a mutable string Data
 * map.
 */
package com.welnolia.xwgback

import kotlinx.serialization.Serializable

@Serializable
data class Line_Res(val Result: Int, val Message: String , val Action: String, val Data: MutableMap<String,String>)
