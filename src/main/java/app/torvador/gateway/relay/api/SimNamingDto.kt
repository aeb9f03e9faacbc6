/*
 * Serializable record pairing an integer slot with a name string.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class SimNamingDto(
    val slot: Int,
    val name: String,
)
