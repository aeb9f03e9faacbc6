/*
 * Serializable health report giving the server version and uptime in seconds.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class ServerHealthDto(
    val version: String,
    val uptimeSeconds: Long,
)
