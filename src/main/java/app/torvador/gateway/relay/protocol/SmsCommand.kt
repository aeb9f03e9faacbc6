package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/** A relay-initiated command asking this gateway to send an SMS. */
@Serializable
data class SmsCommand(
    val type: String = TYPE,
    val messageId: String,
    val to: String,
    val message: String,
) {
    /**
     * TYPE is the default for type, so a command built in code without one still carries the
     * "send_sms" tag.
     */
    companion object {
        const val TYPE = "send_sms"
    }
}
