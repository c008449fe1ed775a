/*
 * Room database over the DB_App and DB_Property tables, with one DAO for each; getDatabase creates
 * a single instance named xwgdatabase on first call and returns it afterwards.
 */
package com.welnolia.xwgback

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [DB_App::class, DB_Property::class], version = 1, exportSchema = false)
abstract class XwgDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
    abstract fun propertyDao(): PropertyDao

    companion object {
        private var INSTANCE: XwgDatabase? = null

        fun getDatabase(context: Context): XwgDatabase {
            if (INSTANCE == null) {
               // Built from the application context, so the cached instance does not keep the
               // calling Activity alive.
               INSTANCE = Room.databaseBuilder(
                    context.applicationContext,
                    XwgDatabase::class.java,
                    "xwgdatabase"
                ).build()
            }
            return INSTANCE!!
        }
    }
}
