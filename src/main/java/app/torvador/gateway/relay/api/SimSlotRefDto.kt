/*
 * Serializable slot reference; its defaults let decoding fill in any absent slot, deviceId or name
 * field.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class SimSlotRefDto(
    val slot: Int = 0,
    val deviceId: String = "",
    val name: String = "",
)
