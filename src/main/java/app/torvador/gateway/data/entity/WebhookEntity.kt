/*
 * Room entity for one webhook row with health flag and delivery counters.
 */
package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * New rows start healthy with zero counts.
 */
@Entity(tableName = "webhooks")
data class WebhookEntity(
    @PrimaryKey val id: String,
    val url: String,
    val event: String,
    val secret: String?,
    val isHealthy: Boolean = true,
    val lastDeliveryAt: Long? = null,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val createdAt: Long,
)
