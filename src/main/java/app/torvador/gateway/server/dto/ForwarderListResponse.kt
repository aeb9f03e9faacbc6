/*
 * Serializes a list of forwarder records as one object under the forwarders key.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class ForwarderListResponse(
    val forwarders: List<ForwarderDto>,
)
