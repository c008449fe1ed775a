package com.welnolia.xwgback

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Not a data class, so equality is by identity; only selected is mutable. The package is
 * packageName in Kotlin (kapt can't give Room a field named with a Java keyword) and column
 * "package" in the table.
 */
@Entity(tableName = "app")
class DB_App(
    @PrimaryKey @ColumnInfo(name = "package") val packageName: String,
    val name:    String,
    val iconID: Int = 0,
    val iconUrl: String = "",
    var selected: Boolean=false,
) {
}
