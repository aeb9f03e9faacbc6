/*
 * Serializable query payload requesting statuses for several request ids under one queryId.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

@Serializable
data class SmsStatusQueryPayload(
    val queryId: String,
    val requestIds: List<String>
)
