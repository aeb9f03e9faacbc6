/*
 * Serializable query message whose type tag defaults to sms:status_query, wrapping its payload.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsStatusQueryMessage(
    val type: String = TYPE,
    val payload: SmsStatusQueryPayload,
) {
    companion object {
        const val TYPE = "sms:status_query"
    }
}
