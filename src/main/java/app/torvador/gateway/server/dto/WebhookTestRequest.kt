/*
 * Request body for a webhook test; both fields have defaults, so an empty JSON object decodes.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class WebhookTestRequest(
    val event: String = "sms:sent",
    val payload: Map<String, String> = emptyMap(),
)
