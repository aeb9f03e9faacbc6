/*
 * Room entity holding one scheduled SMS per row, keyed by a string id.
 */
package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexing scheduledAt speeds lookups by due time.
 */
@Entity(tableName = "scheduled_sms", indices = [Index("scheduledAt")])
data class ScheduledSmsEntity(
    @PrimaryKey val id: String,
    val phoneNumber: String,
    val text: String,
    val scheduledAt: Long,
    val simSlot: Int?,
    val attempts: Int = 0,
    val dispatchStartedAt: Long? = null,
    val createdAt: Long,
)
