package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

/**
 * A body without devices or total decodes as an empty list and zero.
 */
@Serializable
data class DeviceListResponseDto(
    val devices: List<DeviceSummaryDto> = emptyList(),
    val total: Int = 0,
)
