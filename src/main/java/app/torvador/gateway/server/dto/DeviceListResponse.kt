/*
 * Wraps a list of DeviceDto records in one serializable devices field.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceListResponse(
    val devices: List<DeviceDto>,
)
