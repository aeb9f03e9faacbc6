package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/** Inbound SMS report sent from this gateway to the relay. */
@Serializable
data class SmsReceivedMessage(
    val type: String = TYPE,
    val phoneNumber: String,
    val text: String,
    val receivedAt: String,
) {
    /**
     * TYPE fills type by default, so every report built here is tagged "sms:received" for the
     * relay.
     */
    companion object {
        const val TYPE = "sms:received"
    }
}
