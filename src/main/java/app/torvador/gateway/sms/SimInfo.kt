/*
 * Snapshot of one SIM subscription, as built by MultiSimSelector.
 */
package app.torvador.gateway.sms

data class SimInfo(
    val subscriptionId: Int,
    val slotIndex: Int,
    val carrierName: String,
    val displayName: String,
    val number: String?,
    val countryIso: String?,
    val isActive: Boolean,
)
