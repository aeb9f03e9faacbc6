/*
 * Serializable webhook request; secret defaults to null, so it may be omitted.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateWebhookRequest(
    val url: String,
    val event: String,
    val secret: String? = null,
)
