/*
 * Serializable record of one webhook: target URL, event, health flag, success and failure counts,
 * creation time and optional last delivery time.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class WebhookDto(
    val id: String,
    val url: String,
    val event: String,
    val isHealthy: Boolean,
    val lastDeliveryAt: String? = null,
    val successCount: Int,
    val failureCount: Int,
    val createdAt: String
)
