/*
 * Serializable template send request: variables default to empty, SIM number to one, and the
 * webhook URL is optional.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class SendTemplateRequest(
    val phoneNumbers: List<String>,
    val variables: Map<String, String> = emptyMap(),
    val simNumber: Int = 1,
    val webhookUrl: String? = null
)
