/*
 * Room data-access implementation that stores TbaEntity rows in the Tba table, keyed by logId,
 * with params kept as JSON text produced and parsed by the shared converter. Writes pass whole
 * arrays through prebuilt insertion and deletion adapters inside one transaction, so a batch
 * commits together or not at all. Reads acquire a pooled RoomSQLiteQuery, run it on Room's
 * coroutine executor with a CancellationSignal, and always close the cursor and release the
 * statement in finally.
 */
package com.brivofen.my.wifi.tba.db

import android.os.CancellationSignal

import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement

import java.util.ArrayList
import java.util.concurrent.Callable

import org.json.JSONObject

class TbaUploadDao_Impl(private val __db: RoomDatabase) : tbadata.TbaDao {

    private val __insertionAdapterOfTbaEntity: EntityInsertionAdapter<TbaEntity>
    /**
     * The same converter serializes params on insert and parses them in getEvents, so the two
     * directions must stay mirror images.
     */
    private val __jsonConverter = tbadata.TbaConverters()
    private val __deletionAdapterOfTbaEntity: EntityDeletionOrUpdateAdapter<TbaEntity>

    init {
        // OR REPLACE makes a unique-constraint conflict overwrite the existing row instead of
        // failing the batch.
        this.__insertionAdapterOfTbaEntity = object : EntityInsertionAdapter<TbaEntity>(__db) {
            override fun createQuery(): String {
                return "INSERT OR REPLACE INTO `Tba` (`logId`,`params`) VALUES (?,?)"
            }

            override fun bind(stmt: SupportSQLiteStatement, entity: TbaEntity) {
                if (entity.logId == null) {
                    stmt.bindNull(1)
                } else {
                    stmt.bindString(1, entity.logId)
                }

                // Params are stored as the text of the converter's objectTon result; getEvents
                // hands that text back to tToObject.
                stmt.bindString(2, __jsonConverter.objectTon(entity.params).toString())
            }
        }
        // A null logId binds NULL, and in SQL `logId = NULL` matches nothing, so such entities
        // delete no rows.
        this.__deletionAdapterOfTbaEntity = object : EntityDeletionOrUpdateAdapter<TbaEntity>(__db) {
            override fun createQuery(): String {
                return "DELETE FROM `Tba` WHERE `logId` = ?"
            }

            override fun bind(stmt: SupportSQLiteStatement, entity: TbaEntity) {
                if (entity.logId == null) {
                    stmt.bindNull(1)
                } else {
                    stmt.bindString(1, entity.logId)
                }
            }
        }
    }

    /**
     * Passing true runs the callable on Room's transaction dispatcher; an exception skips
     * setTransactionSuccessful, so endTransaction rolls back the whole array.
     */
    override suspend fun addEvent(entity: Array<TbaEntity>): Unit = CoroutinesRoom.execute(__db, true, Callable<Unit> {
        __db.beginTransaction()
        try {
            __insertionAdapterOfTbaEntity.insert(entity)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    })

    override suspend fun deleteEvents(entity: Array<TbaEntity>): Unit = CoroutinesRoom.execute(__db, true, Callable<Unit> {
        __db.beginTransaction()
        try {
            // handleMultiple runs the delete once per entity; an entity with no matching row is
            // silently skipped.
            __deletionAdapterOfTbaEntity.handleMultiple(entity)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    })

    override suspend fun count(): Int? {
        // count(logId) ignores rows whose logId is NULL; the lower-case table name still resolves
        // because SQLite names are case-insensitive.
        val _sql = "select count(logId) from tba"
        val _statement = RoomSQLiteQuery.acquire(_sql, 0)
        val _cancellationSignal = CancellationSignal()

        // false means no transaction; the signal lets coroutine cancellation abort the running
        // query.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<Int?> {
            val _result = query(__db, _statement, false, null)
            try {
                // An aggregate always yields one row, so an empty table returns 0 rather than
                // null.
                if (_result.moveToFirst() && !_result.isNull(0)) {
                    _result.getInt(0)
                } else {
                    null
                }
            } finally {
                _result.close()
                _statement.release()
            }
        })
    }


    override suspend fun getEvents(limit: Int, offset: Int): List<TbaEntity> {
        // No ORDER BY, so pages follow SQLite's scan order; limit 50 with offset 100 returns the
        // 101st to 150th rows of that order.
        val _sql = "select * from Tba limit? offset?"
        val _statement = RoomSQLiteQuery.acquire(_sql, 2)
        var _argIndex = 1
        _statement.bindLong(_argIndex, limit.toLong())
        _argIndex = 2
        _statement.bindLong(_argIndex, offset.toLong())
        val _cancellationSignal = CancellationSignal()

        return CoroutinesRoom.execute(__db, false, _cancellationSignal, Callable<List<TbaEntity>> {
            val _result = query(__db, _statement, false, null)
            try {
                // Indices are resolved once, and a missing column throws before any row is read.
                val _cursorIndexOfTbaLogId = getColumnIndexOrThrow(_result, "logId")
                val _cursorIndexOfTbaParams = getColumnIndexOrThrow(_result, "params")
                val _result_ = ArrayList<TbaEntity>(_result.count)
                while (_result.moveToNext()) {
                    val _item: TbaEntity

                    val _tmpTbaLogId: String?
                    if (_result.isNull(_cursorIndexOfTbaLogId)) {
                        _tmpTbaLogId = null
                    } else {
                        _tmpTbaLogId = _result.getString(_cursorIndexOfTbaLogId)
                    }

                    val _tmpTbaParams: JSONObject
                    val _tmpJSONString: String?
                    if (_result.isNull(_cursorIndexOfTbaParams)) {
                        _tmpJSONString = null
                    } else {
                        _tmpJSONString = _result.getString(_cursorIndexOfTbaParams)
                    }
                    // A NULL params column makes the !! throw, aborting the whole read instead of
                    // skipping that row.
                    _tmpTbaParams = __jsonConverter.tToObject(_tmpJSONString!!)
                    // A NULL logId likewise throws here, so only rows with both columns set can be
                    // returned.
                    _item = TbaEntity(_tmpTbaLogId!!, _tmpTbaParams)
                    _result_.add(_item)
                }
                _result_
            } finally {
                _result.close()
                _statement.release()
            }
        })
    }
}
