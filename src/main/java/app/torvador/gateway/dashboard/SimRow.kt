/*
 * Describes one SIM slot as a dashboard row; deviceId may be null.
 */
package app.torvador.gateway.dashboard

data class SimRow(
    val slotIndex: Int,
    val carrier: String,
    val deviceId: String?,
    val gatewayEnabled: Boolean,
    val forwardReceived: Boolean,
    val active: Boolean,
)
