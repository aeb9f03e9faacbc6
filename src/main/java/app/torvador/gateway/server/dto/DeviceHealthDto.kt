/*
 * Serializable snapshot of a device's model, OS, SDK level, charging and network state; battery
 * may be null.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceHealthDto(
    val model: String,
    val manufacturer: String,
    val androidVersion: String,
    val sdk: Int,
    val battery: Int?,
    val isCharging: Boolean,
    val networkType: String,
)
