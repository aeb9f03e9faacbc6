/*
 * Persists webhook destinations and their delivery tallies. Screens observe the newest-first list,
 * delivery code selects destinations either all at once or by subscribed event, and
 * updateDeliveryStats records the outcome of each attempt.
 */
package app.torvador.gateway.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import app.torvador.gateway.data.entity.WebhookEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface WebhookDao {

    @Query("SELECT * FROM webhooks ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<WebhookEntity>>

    /** Every destination, for the delivery engine's per-event lookup (active filtered there). */
    @Query("SELECT * FROM webhooks ORDER BY createdAt DESC")
    suspend fun list(): List<WebhookEntity>

    @Query("SELECT * FROM webhooks WHERE id = :id")
    suspend fun getById(id: String): WebhookEntity?

    /** The destinations subscribed to one event. */
    @Query("SELECT * FROM webhooks WHERE event = :event")
    suspend fun listByEvent(event: String): List<WebhookEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(webhook: WebhookEntity)

    /**
     * Matches by primary key and does nothing for an unknown id, whereas upsert would insert it.
     */
    @Update
    suspend fun update(webhook: WebhookEntity)

    @Query("DELETE FROM webhooks WHERE id = :id")
    suspend fun deleteById(id: String): Int

    /**
     * The counters are added to in SQL, so concurrent reports accumulate. For example, a failed
     * delivery passes successDelta 0 and failureDelta 1, turning counts of 5 and 2 into 5 and 3.
     * lastDeliveryAt and isHealthy are overwritten with the latest values, not accumulated.
     */
    @Query(
        "UPDATE webhooks SET successCount = successCount + :successDelta, " +
            "failureCount = failureCount + :failureDelta, " +
            "lastDeliveryAt = :timestampMs, isHealthy = :isHealthy WHERE id = :id",
    )
    suspend fun updateDeliveryStats(
        id: String,
        successDelta: Int,
        failureDelta: Int,
        timestampMs: Long,
        isHealthy: Boolean,
    )
}
