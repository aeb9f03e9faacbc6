/*
 * Holds one SIM route decoded from JSON, reading the snake_case subscription_id key into
 * subscriptionId; every field must be present.
 */
package app.torvador.gateway.sms.routing.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SimRouteDto(
    val id: String,
    val slot: Int,
    @SerialName("subscription_id") val subscriptionId: Int,
    val operator: String,
    val phone: String,
)
