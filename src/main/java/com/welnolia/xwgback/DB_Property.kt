/*
 * A Room entity that stores string key-value pairs in table app_property.
 */
package com.welnolia.xwgback

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The Kotlin property key maps to the primary-key column name, so each key is stored at most once.
 */
@Entity(tableName = "app_property")
class DB_Property(
    @PrimaryKey @ColumnInfo(name = "name") val key:String="",
    val value: String=""
)
