/*
 * Holds one forwarder's settings as a kotlinx-serializable value, covering where messages go, how
 * they are filtered, and which devices it applies to.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

/**
 * Only type and destination lack defaults, so decoding input without them fails; any other missing
 * field takes the default written below.
 */
@Serializable
data class ForwarderDto(
    val id: String = "",
    val type: String,
    val destination: String,
    val filter: String? = null,
    val filterMode: String = "allow",
    val senderFilter: String? = null,
    val botToken: String? = null,
    val role: String = "primary",
    val enabled: Boolean = true,
    val scopeAll: Boolean = true,
    val scopeDeviceIds: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
)
