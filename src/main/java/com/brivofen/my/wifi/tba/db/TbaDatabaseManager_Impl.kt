/*
 * Implements the Room database that holds one Tba table of pending payloads keyed by logId.
 * createOpenHelper builds the schema on first open and gives the opened database to Room's base
 * class. The DAO is created once, lazily, and shared. clearAllTables empties the table inside a
 * transaction and then compacts the file.
 */
package com.brivofen.my.wifi.tba.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomMasterTable
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import tbadata.TbaDao

/**
 * The Room implementation of [TbaDatabaseManager], written by hand in the form Room generates
 * (the build runs no annotation processor). Room.databaseBuilder finds it by this name.
 */
class TbaDatabaseManager_Impl : TbaDatabaseManager() {

    @Volatile
    private var _tbaDao: TbaDao? = null

    override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // This is schema version 1. The identity hash is written to Room's master table when the
        // database is created and checked on each open, so an existing file whose stored hash
        // differs from IDENTITY_HASH fails to open.
        val _openCallback = RoomOpenHelper(config, object : RoomOpenHelper.Delegate(1) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `Tba` (`logId` TEXT NOT NULL, `params` TEXT NOT NULL, PRIMARY KEY(`logId`))")
                db.execSQL(RoomMasterTable.CREATE_QUERY)
                db.execSQL(RoomMasterTable.createInsertQuery(IDENTITY_HASH))
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                db.execSQL("DROP TABLE IF EXISTS `Tba`")
            }

            override fun onCreate(db: SupportSQLiteDatabase) {
                mCallbacks?.forEach { it.onCreate(db) }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // Stores the open database for Room's base class before the invalidation tracker
                // and the registered callbacks see it.
                mDatabase = db
                internalInitInvalidationTracker(db)
                mCallbacks?.forEach { it.onOpen(db) }
            }
        }, IDENTITY_HASH, IDENTITY_HASH)
        val _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
            .name(config.name)
            .callback(_openCallback)
            .build()
        return config.sqliteOpenHelperFactory.create(_sqliteConfig)
    }

    /**
     * Tracks only the Tba table, with no shadow tables or views.
     */
    override fun createInvalidationTracker(): InvalidationTracker =
        InvalidationTracker(this, HashMap(0), HashMap(0), "Tba")

    override fun clearAllTables() {
        assertNotMainThread()
        val _db = openHelper.writableDatabase
        try {
            beginTransaction()
            _db.execSQL("DELETE FROM `Tba`")
            setTransactionSuccessful()
        } finally {
            endTransaction()
            // This runs in finally, so the write-ahead log is checkpointed even when the delete
            // fails. VACUUM runs only outside an enclosing transaction because SQLite refuses it
            // inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close()
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM")
            }
        }
    }

    override fun getTbaDao(): TbaDao {
        // Double-checked locking: the volatile field allows a lock-free read after the first call,
        // and the synchronized block ensures only one TbaUploadDao_Impl is ever created.
        _tbaDao?.let { return it }
        synchronized(this) {
            return _tbaDao ?: TbaUploadDao_Impl(this).also { _tbaDao = it }
        }
    }

    private companion object {
        const val IDENTITY_HASH = "0f3c2d1e8b7a6954a3b2c1d0e9f8a7b6"
    }
}
