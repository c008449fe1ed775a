package com.welnolia.xwgback

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PropertyDao {
    @Query("SELECT * FROM app_property")
    fun getAll(): List<DB_Property>

    // A setting saved while login2 makes the first save can insert the same rows again; the later
    // write wins.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(vararg property: DB_Property)

    /**
     * Changes only rows whose name matches and returns how many; an absent key adds no row and
     * raises no error.
     */
    @Query("update app_property set value=:value where name=:key")
    fun update(key: String, value: String): Int

    @Delete
    fun delete(property: DB_Property)
}
