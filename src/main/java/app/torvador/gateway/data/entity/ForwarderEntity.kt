package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A saved forwarding destination. */
@Entity(tableName = "forwarders")
data class ForwarderEntity(
    @PrimaryKey val id: String,
    val type: String,
    val destinationJson: String, // type-specific destination config as JSON
    val filter: String,
    val filterRegex: String?,    // only set when the filter uses a regex
    val isActive: Boolean = true,
    val matchCount: Int = 0,
    val createdAt: Long,
)
