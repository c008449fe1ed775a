package com.welnolia.xwgback

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import androidx.room.Upsert

@Dao
interface AppDao{
    /**
     * All given apps are inserted in one call.
     */
    @Insert
    fun insert(vararg app:DB_App)

    @Update
    fun update(app: DB_App)

    /**
     * Updates the app's row, or inserts it when there is none yet.
     */
    @Upsert
    fun upsert(app: DB_App)

    @Delete
    fun delete(app: DB_App)

    /**
     * Returns every row of the app table, in no guaranteed order.
     */
    @Query("Select * from app")
    fun getAll(): List<DB_App>
}
