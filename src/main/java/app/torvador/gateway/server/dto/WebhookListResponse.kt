/*
 * Serializable wrapper that holds a list of webhook records under a webhooks field.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class WebhookListResponse(
    val webhooks: List<WebhookDto>
)
