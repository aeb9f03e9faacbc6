package app.torvador.gateway.onboarding.screens

/**
 * A null runtimePermission marks a card that asks for no runtime permission; required defaults to
 * true.
 */
internal data class PermissionCardSpec(
    val key: String,
    val title: String,
    val body: String,
    /** null → not a runtime permission. */
    val runtimePermission: String?,
    val required: Boolean = true,
)
