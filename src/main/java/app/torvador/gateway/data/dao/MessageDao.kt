/*
 * Reads and writes the messages table: a live Flow of all rows for screens, plus suspend calls for
 * filtered paging, counting, lookup and writes. list and count share the same WHERE clause, so
 * count gives the total number of rows that list can page through with the same filter arguments.
 */
package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.torvador.gateway.data.entity.MessageEntity

import kotlinx.coroutines.flow.Flow

/**
 * UI-facing message queries as Flow (reactive), plus suspend queries for the
 * engines. This DAO is generic across direction so the management surface can
 * filter either way.
 */
@Dao
interface MessageDao {

    /**
     * Newest first by createdAt.
     */
    @Query("SELECT * FROM messages ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<MessageEntity>>

    /** Filtered, newest-first, paginated. */
    @Query(
        """SELECT * FROM messages
           WHERE (:direction IS NULL OR direction = :direction)
             AND (:phoneNumber IS NULL OR phoneNumber = :phoneNumber)
             AND (:sinceMs IS NULL OR createdAt >= :sinceMs)
             AND (:untilMs IS NULL OR createdAt <= :untilMs)
           ORDER BY createdAt DESC
           LIMIT :limit OFFSET :offset"""
    )
    /**
     * A null filter turns its condition off, because ":x IS NULL" is then true. Both time bounds
     * are inclusive. For example, direction null, sinceMs 1000, untilMs 2000, limit 20 and offset
     * 40 return the third page of rows whose createdAt lies in 1000..2000. Rows with equal
     * createdAt have no tie-break in the query.
     */
    suspend fun list(
        direction: String?,
        phoneNumber: String?,
        sinceMs: Long?,
        untilMs: Long?,
        limit: Int,
        offset: Int,
    ): List<MessageEntity>

    /**
     * The conditions must stay identical to list's, or page counts shown from this total drift
     * from the rows actually returned.
     */
    @Query(
        """SELECT COUNT(*) FROM messages
           WHERE (:direction IS NULL OR direction = :direction)
             AND (:phoneNumber IS NULL OR phoneNumber = :phoneNumber)
             AND (:sinceMs IS NULL OR createdAt >= :sinceMs)
             AND (:untilMs IS NULL OR createdAt <= :untilMs)"""
    )
    suspend fun count(
        direction: String?,
        phoneNumber: String?,
        sinceMs: Long?,
        untilMs: Long?,
    ): Int

    @Query("SELECT * FROM messages WHERE id = :id")
    suspend fun getById(id: String): MessageEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(message: MessageEntity)

    /**
     * Matches by primary key and changes nothing when no row has that id, unlike upsert, which
     * inserts.
     */
    @Update
    suspend fun update(message: MessageEntity)

    /**
     * Returns rows deleted, so 0 tells the caller the id did not exist.
     */
    @Query("DELETE FROM messages WHERE id = :id")
    suspend fun deleteById(id: String): Int
}
