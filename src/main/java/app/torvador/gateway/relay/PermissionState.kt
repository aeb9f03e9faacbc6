package app.torvador.gateway.relay

/**
 * Whether the permission identified by [id] is granted.
 */
data class PermissionState(val id: String, val granted: Boolean)
