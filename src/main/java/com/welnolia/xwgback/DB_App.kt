package com.welnolia.xwgback

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Not a data class, so equality is by identity; only selected is mutable.
 */
@Entity(tableName = "app")
class DB_App(
    @PrimaryKey val `package`: String,
    val name:    String,
    val iconID: Int = 0,
    val iconUrl: String = "",
    var selected: Boolean=false,
) {
}
