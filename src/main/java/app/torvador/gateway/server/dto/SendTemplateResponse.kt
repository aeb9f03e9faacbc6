/*
 * Serializable reply for a template send request.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

/**
 * Omitting status leaves it as "queued".
 */
@Serializable
data class SendTemplateResponse(
    val requestId: String,
    val messageIds: List<String>,
    val renderedText: String,
    val status: String = "queued",
)
