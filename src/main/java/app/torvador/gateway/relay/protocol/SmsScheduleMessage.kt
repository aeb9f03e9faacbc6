/*
 * Serializable envelope of a type string and a schedule payload; TYPE holds its type string.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsScheduleMessage(
    val type: String,
    val payload: SmsSchedulePayload,
) {
    companion object {
        const val TYPE = "sms:schedule"
    }
}
