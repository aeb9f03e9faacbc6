/*
 * Serializable send reply with message ids and part count; status defaults to queued and estimated
 * cost to one.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendMessageResponse(
    val requestId: String,
    val messageIds: List<String>,
    val status: String = "queued",
    val parts: Int,
    val estimatedCost: Int = 1
)
