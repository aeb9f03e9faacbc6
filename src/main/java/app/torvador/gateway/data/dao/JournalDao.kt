/*
 * Writes and reads the delivery journal: entries are inserted one at a time, watched as a
 * newest-first window and a live total, and removed by age or all at once.
 */
package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.torvador.gateway.data.entity.JournalEntryEntity

import kotlinx.coroutines.flow.Flow

/** Delivery journal — the additive audit log of every inbound SMS outcome. */
@Dao
interface JournalDao {

    /**
     * REPLACE means an entry reusing an existing id overwrites the older row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entry: JournalEntryEntity)

    @Query("SELECT * FROM message_journal ORDER BY createdAt DESC LIMIT :limit")
    fun observeRecent(limit: Int): Flow<List<JournalEntryEntity>>

    @Query("SELECT COUNT(*) FROM message_journal")
    fun observeCount(): Flow<Int>

    /**
     * Strictly less-than: an entry stamped exactly at cutoffMillis survives. Returns the number of
     * rows removed.
     */
    @Query("DELETE FROM message_journal WHERE createdAt < :cutoffMillis")
    suspend fun purgeOlderThan(cutoffMillis: Long): Int

    @Query("DELETE FROM message_journal")
    suspend fun deleteAll(): Int
}
