/*
 * Wraps the SIM route list found under the JSON key sim_routes, decoding each entry as a
 * SimRouteDto.
 */
package app.torvador.gateway.sms.routing.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SimRoutesResponseDto(
    @SerialName("sim_routes") val simRoutes: List<SimRouteDto>,
)
