/*
 * Serializable device record keyed by id and slot; phone number and country ISO may be null.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    val id: String,
    val slotIndex: Int,
    val carrierName: String,
    val phoneNumber: String?,
    val countryIso: String?,
    val isActive: Boolean,
    val subscriptionId: Int,
)
