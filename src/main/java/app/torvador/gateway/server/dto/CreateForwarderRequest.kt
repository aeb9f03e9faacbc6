/*
 * Decoded body of a forwarder creation request; an absent filter decodes as "all" and an absent
 * filterRegex as null.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateForwarderRequest(
    val type: String,
    val destination: String,
    val filter: String = "all",
    val filterRegex: String? = null,
)
