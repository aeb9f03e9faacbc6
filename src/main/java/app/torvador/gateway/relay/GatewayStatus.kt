package app.torvador.gateway.relay

/**
 * The overall gateway health.
 *
 * - [WORKING]: relay connected, inbound SMS receiver usable where supported, and at least one
 *   active SIM.
 * - [LIMITED]: any of those is missing.
 */
enum class GatewayStatus {
    /**
     * Requires every condition checked by computeHealth.
     */
    WORKING,
    /**
     * Also the result whenever the grace window after a disconnect has expired.
     */
    LIMITED,
}
