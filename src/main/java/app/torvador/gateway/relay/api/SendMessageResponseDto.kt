/*
 * Serializable reply carrying the message id, status and request id, all three required.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponseDto(
    val messageId: String,
    val status: String,
    val requestId: String
)
