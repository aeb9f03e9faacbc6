package app.torvador.gateway.relay

/**
 * Snapshot of the relay gateway's readiness model.
 *
 * `status` is an explicit field, not a function of the booleans — the snapshot
 * can be persisted, replayed, and tested without re-deriving. Whoever builds a
 * snapshot must keep `status` and the booleans coherent.
 */
data class GatewayHealth(
    val status: GatewayStatus,
    val relayConnected: Boolean,
    val smsReceiverRegistered: Boolean,
    val activeSimCount: Int,
    val permissions: List<PermissionState>,
    val lastSelfCheckAtMs: Long,
    val lastMessagePassedAtMs: Long,
    /** When true, inbound SMS forwarded to relay are supported. Defaults to true. */
    val inboundSupported: Boolean = true,
) {
    /**
     * These keys name permissions in the readiness model; compare PermissionState entries against
     * these constants rather than retyping the strings.
     */
    companion object {
        // Canonical permission name keys used throughout the relay readiness model.
        const val PERM_RECEIVE_SMS = "RECEIVE_SMS"
        const val PERM_READ_PHONE_STATE = "READ_PHONE_STATE"
        const val PERM_POST_NOTIFICATIONS = "POST_NOTIFICATIONS"

        /**
         * Placeholder before any self-check has run: status is LIMITED, not connected, no SIMs, no
         * permissions, and both timestamps 0 meaning never. inboundSupported keeps its default
         * true.
         */
        val UNKNOWN = GatewayHealth(
            status = GatewayStatus.LIMITED,
            relayConnected = false,
            smsReceiverRegistered = false,
            activeSimCount = 0,
            permissions = emptyList(),
            lastSelfCheckAtMs = 0,
            lastMessagePassedAtMs = 0,
        )
    }
}
