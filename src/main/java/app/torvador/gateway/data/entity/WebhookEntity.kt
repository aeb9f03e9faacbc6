package app.torvador.gateway.data.entity

/**
 * New webhooks start healthy, with zero successes, failures and no delivery time.
 */
data class WebhookEntity(
    val id: String,
    val url: String,
    val event: String,
    val secret: String?,
    val isHealthy: Boolean = true,
    val lastDeliveryAt: Long? = null,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val createdAt: Long,
)
