package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One row of the evaluation journal: who sent a message and what became of it,
 *  without the message text itself. */
@Entity(tableName = "message_journal", indices = [Index("createdAt")])
data class JournalEntryEntity(
    @PrimaryKey val id: String,
    val createdAt: Long,
    val sender: String,
    val outcome: String,
    val channel: String?,     // the channel that delivered it, when it did
    val detail: String?,
)
