package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/** Payload of an `sms:schedule:cancel` envelope: the id of the scheduled send to cancel. */
@Serializable
data class SmsScheduleCancelPayload(
    val id: String,
)
