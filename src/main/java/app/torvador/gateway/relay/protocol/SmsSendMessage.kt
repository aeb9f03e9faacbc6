/*
 * Serializable message wrapping a type tag around a payload of request id, phone number, text and
 * optional SIM slot.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsSendMessage(
    val type: String = TYPE,
    val payload: Payload,
) {
    @Serializable
    data class Payload(
        val requestId: String,
        val phoneNumber: String,
        val text: String,
        val simSlot: Int? = null,
    )

    companion object {
        const val TYPE = "sms:send"
    }
}
