/*
 * Serializable subscription record whose defaults let payloads missing fields decode as an active
 * free plan without period dates.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

@Serializable
data class SubscriptionResponseDto(
    val plan: String = "free",
    val status: String = "active",
    val currentPeriodStart: String? = null,
    val currentPeriodEnd: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
)
