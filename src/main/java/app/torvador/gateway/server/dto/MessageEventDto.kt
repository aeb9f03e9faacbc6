/*
 * Serializable message event holding a type string and a time string, neither parsed nor checked.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageEventDto(
    val type: String,
    val at: String,
)
