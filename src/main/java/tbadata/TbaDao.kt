/*
 * Declares suspend Room operations on the Tba table: a batch insert that replaces any row with the
 * same logId, a batch delete by key, a row count and paged reads.
 */
package tbadata

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.brivofen.my.wifi.tba.db.TbaEntity

/** The stored TBA payloads that wait for a re-upload; TbaUploadDao_Impl implements it. */
@Dao
interface TbaDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addEvent(entity: Array<TbaEntity>)

    /**
     * Deletes rows by the primary key logId; entities with no matching row are ignored.
     */
    @Delete
    suspend fun deleteEvents(entity: Array<TbaEntity>)

    @Query("select count(logId) from tba")
    suspend fun count(): Int?

    @Query("select * from Tba limit:limit offset:offset")
    suspend fun getEvents(limit: Int, offset: Int): List<TbaEntity>
}
