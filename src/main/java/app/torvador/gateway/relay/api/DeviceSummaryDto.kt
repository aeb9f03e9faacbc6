package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

// Nullable/defaulted fields keep parsing tolerant of optional keys.
@Serializable
data class DeviceSummaryDto(
    val id: String,
    val name: String,
    val online: Boolean,
    val lastSeenAt: String? = null,
    val revoked: Boolean = false,
    val createdAt: String = "",
    val forwardReceived: Boolean = true,
    val activeSimCount: Int = 1,
    val active: Boolean = true,
    val parentDeviceId: String? = null,
    val simSlot: Int? = null,
    val gatewayEnabled: Boolean = true,
)
