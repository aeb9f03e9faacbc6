package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.torvador.gateway.data.entity.ForwarderEntity

import kotlinx.coroutines.flow.Flow

/** Forwarding destinations. A disabled row stays in the list but never dispatches. */
@Dao
interface ForwarderDao {

    /**
     * Newest first for the UI; a Flow re-emits whenever the forwarders table changes.
     */
    @Query("SELECT * FROM forwarders ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<ForwarderEntity>>

    /** Every destination, for the delivery engine's per-message lookup (enabled filtered there). */
    @Query("SELECT * FROM forwarders")
    suspend fun list(): List<ForwarderEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM forwarders WHERE id = :id")
    suspend fun getById(id: String): ForwarderEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(forwarder: ForwarderEntity)

    /**
     * Returns the number of rows deleted, so 0 means the id did not exist.
     */
    @Query("DELETE FROM forwarders WHERE id = :id")
    suspend fun deleteById(id: String): Int

    /**
     * Done in SQL so concurrent matches cannot lose an increment to a read-modify-write race; an
     * unknown id is a silent no-op.
     */
    @Query("UPDATE forwarders SET matchCount = matchCount + 1 WHERE id = :id")
    suspend fun incrementMatch(id: String)
}
