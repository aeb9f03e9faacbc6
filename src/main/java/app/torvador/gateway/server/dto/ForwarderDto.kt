/*
 * Holds one forwarder record for kotlinx serialization; filterRegex alone may be null, and
 * createdAt stays a plain string.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForwarderDto(
    val id: String,
    val type: String,
    val destination: String,
    val filter: String,
    val filterRegex: String?,
    val isActive: Boolean,
    val matchCount: Int,
    val createdAt: String,
)
