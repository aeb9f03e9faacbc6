/*
 * Serializable health report that combines device and server health, with status defaulting to
 * "ok".
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class HealthDto(
        val status: String = "ok",
        val device: DeviceHealthDto,
        val server: ServerHealthDto
)
