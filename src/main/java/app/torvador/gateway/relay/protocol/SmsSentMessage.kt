/*
 * Serializable message reporting an SMS request's outcome, with a type tag and a payload holding
 * the request id and a status string.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsSentMessage(
    val type: String = TYPE,
    val payload: Payload,
) {
    @Serializable
    data class Payload(
        val requestId: String,
        val status: String,
        val errorCode: Int = 0,
    )

    companion object {
        const val TYPE = "sms:sent"
        const val STATUS_SENT = "sent"
        const val STATUS_DELIVERED = "delivered"
        const val STATUS_FAILED = "failed"
        const val STATUS_UNCONFIRMED = "unconfirmed"
    }
}
