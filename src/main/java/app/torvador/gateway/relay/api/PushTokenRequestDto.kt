/*
 * Serializable payload naming a push provider; the token may be absent and defaults to null.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequestDto(
    val provider: String,
    val token: String? = null
)
