/*
 * Room database holding a single Tba table, whose JSONObject field is mapped through
 * TbaConverters. init must run before instance is read, because the getter throws on a null
 * holder.
 */
package com.brivofen.my.wifi.tba.db

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.Room
import tbadata.TbaConverters
import tbadata.TbaDao

@Database(entities = [TbaEntity::class], version = 1)
@TypeConverters(TbaConverters::class)
abstract class TbaDatabaseManager : RoomDatabase() {

    companion object {

        @Volatile
        private var CONF_INSTANCE: TbaDatabaseManager? = null

        val instance: TbaDatabaseManager
            get() = CONF_INSTANCE!!

        /**
         * Queries are allowed on the main thread. A schema version change without a migration
         * drops and recreates the stored rows.
         */
        private fun createDatabase(context: Context): TbaDatabaseManager {
            return Room.databaseBuilder(context, TbaDatabaseManager::class.java, "wifi_tba_data.db")
                .allowMainThreadQueries()
                .fallbackToDestructiveMigration()
                .build()
        }

        fun init(context: Context) {
            CONF_INSTANCE = createDatabase(context)
        }
    }

    abstract fun getTbaDao(): TbaDao

}
