package com.welnolia.xwgback

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface PropertyDao {
    @Query("SELECT * FROM app_property")
    fun getAll(): List<DB_Property>

    @Insert
    fun insertAll(vararg app: DB_Property)

    /**
     * Changes only rows whose name matches; an absent key adds no row and raises no error.
     */
    @Query("update app_property set value=:value where name=:key")
    fun update(key: String, value: String)

    @Delete
    fun delete(user: DB_Property)
}
