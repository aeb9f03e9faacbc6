/*
 * Defines the Room row for the messages table, one row per message, keyed by a string id, with
 * nullable delivery time, error code and template id.
 */
package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Each index covers one column, so these are three separate single-column indexes.
 */
@Entity(
    tableName = "messages",
    indices = [Index("createdAt"), Index("direction"), Index("phoneNumber")]
)
data class MessageEntity(
    @PrimaryKey val id: String,
    val direction: String,
    val phoneNumber: String,
    val text: String,
    val status: String,
    val parts: Int,
    val simNumber: Int,
    val subscriptionId: Int,
    val createdAt: Long,
    val deliveredAt: Long?,
    val errorCode: String?,
    val templateId: Long?,
)
