package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

/** How many SIM rows the server created and how many it marked inactive. */
@Serializable
data class SyncSimsResponseDto(
    val created: Int,
    val inactive: Int,
)
