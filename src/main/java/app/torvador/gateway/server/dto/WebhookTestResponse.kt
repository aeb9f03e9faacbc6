/*
 * Serializable test result; only error has a default, so every other field must be given,
 * httpStatus even when null.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class WebhookTestResponse(
    val success: Boolean,
    val httpStatus: Int?,
    val error: String? = null,
    val elapsedMillis: Long,
)
