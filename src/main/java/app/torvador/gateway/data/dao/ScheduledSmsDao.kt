package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import app.torvador.gateway.data.entity.ScheduledSmsEntity

import kotlinx.coroutines.flow.Flow

/**
 * Persistence for deferred sends; rows live here until dispatch resolves and they are deleted.
 */
@Dao
interface ScheduledSmsDao {

    /**
     * REPLACE lets rescheduling an existing id overwrite it wholesale, including attempts and
     * dispatchStartedAt.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(scheduled: ScheduledSmsEntity)

    /**
     * Returns null once the row has been deleted.
     */
    @Query("SELECT * FROM scheduled_sms WHERE id = :id")
    suspend fun getById(id: String): ScheduledSmsEntity?

    /** All scheduled rows, oldest first. */
    @Query("SELECT * FROM scheduled_sms ORDER BY scheduledAt ASC")
    suspend fun getAll(): List<ScheduledSmsEntity>

    /** Observable pending list for the UI. */
    @Query("SELECT * FROM scheduled_sms ORDER BY scheduledAt ASC")
    fun observeAll(): Flow<List<ScheduledSmsEntity>>

    /**
     * Counts every row, including ones already dispatching.
     */
    @Query("SELECT COUNT(*) FROM scheduled_sms")
    fun observeCount(): Flow<Int>

    /** Persist a retry before it fires, so a reboot reschedules it. */
    @Query("UPDATE scheduled_sms SET attempts = :attempts, scheduledAt = :nextAttemptAt, dispatchStartedAt = NULL WHERE id = :id")
    suspend fun recordAttempt(id: String, attempts: Int, nextAttemptAt: Long)

    /**
     * Stamp that dispatch has begun for this row — the per-row idempotency guard.
     * Persisted BEFORE the carrier send fires, so a reboot mid-send can find
     * "started but unresolved" instead of re-sending.
     */
    @Query("UPDATE scheduled_sms SET dispatchStartedAt = :startedAt WHERE id = :id")
    suspend fun markDispatchStarted(id: String, startedAt: Long)

    /**
     * Returns 0 if the row was already removed, for example by a concurrent dispatch.
     */
    @Query("DELETE FROM scheduled_sms WHERE id = :id")
    suspend fun deleteById(id: String): Int

    /**
     * Returns how many pending sends were cleared.
     */
    @Query("DELETE FROM scheduled_sms")
    suspend fun deleteAll(): Int
}
