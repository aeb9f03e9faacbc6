/*
 * Serializable wrapper around a sims list of SimNamingDto entries, required because it has no
 * default.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class SyncSimsRequestDto(
    val sims: List<SimNamingDto>,
)
