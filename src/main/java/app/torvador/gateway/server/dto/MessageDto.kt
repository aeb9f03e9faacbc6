/*
 * Holds one message's details and its list of events as a record that kotlinx.serialization can
 * encode and decode.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

/**
 * Decoding requires every field that has no default, while deliveredAt, errorCode and events may
 * be absent and then become null or an empty list.
 */
@Serializable
data class MessageDto(
    val id: String,
    val direction: String,
    val phoneNumber: String,
    val text: String,
    val status: String,
    val parts: Int,
    val simNumber: Int,
    val createdAt: String,
    val deliveredAt: String? = null,
    val errorCode: String? = null,
    val events: List<MessageEventDto> = emptyList()
)
