/*
 * Serializable payload holding a destination phone number and the message text, both required.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequestDto(
    val phoneNumber: String,
    val text: String
)
