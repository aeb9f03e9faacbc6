/*
 * Serializable envelope pairing a type string with a payload naming the scheduled send to cancel.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsScheduleCancelMessage(
    val type: String,
    val payload: SmsScheduleCancelPayload,
) {
    companion object {
        const val TYPE = "sms:schedule:cancel"
    }
}
