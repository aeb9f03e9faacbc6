/*
 * Serializable response carrying a total count, a list of messages and a nullable nextOffset.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class MessageListResponse(
    val total: Int,
    val messages: List<MessageDto>,
    val nextOffset: Int?,
)
