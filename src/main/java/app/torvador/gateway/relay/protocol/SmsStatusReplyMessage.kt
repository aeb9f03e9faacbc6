package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/** Reply to a status query, carrying a status string per key. */
@Serializable
data class SmsStatusReplyMessage(
    val type: String = TYPE,
    val queryId: String,
    val statuses: Map<String, String>
) {
    companion object {
        /**
         * Default for type, so constructed replies get this value unless overridden.
         */
        const val TYPE = "sms:status_reply"
        const val STATUS_SENT = "sent"
        const val STATUS_UNKNOWN = "unknown"
    }
}
