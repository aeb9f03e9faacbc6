package app.torvador.gateway.messages

/**
 * Failure from a message send: a human-readable [message] and whether the
 * failure calls for an app upgrade ([upgradeRequired]).
 */
data class SendMessageError(
    val message: String,
    val upgradeRequired: Boolean = false,
)
