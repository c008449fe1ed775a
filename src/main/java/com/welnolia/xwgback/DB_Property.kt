package com.welnolia.xwgback

/**
 * Both fields default to empty strings, so DB_Property() needs no arguments.
 */
class DB_Property(
    val Key:String="",
    val Value: String=""
)
