/*
 * Serializable send request with recipients and message text; when decoding, a missing simNumber
 * becomes 1 and a missing webhookUrl or scheduledAt becomes null.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequest(
    val phoneNumbers: List<String>,
    val textMessage: TextMessage,
    val simNumber: Int = 1,
    val webhookUrl: String? = null,
    val scheduledAt: String? = null
)
