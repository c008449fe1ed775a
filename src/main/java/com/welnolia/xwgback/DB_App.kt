package com.welnolia.xwgback

/**
 * Not a data class, so equality is by identity; only Selected is mutable.
 */
class DB_App(
    val Package: String,
    val Name:    String,
    val IconID: Int = 0,
    val IconUrl: String = "",
    var Selected: Boolean=false,
) {
}
