package app.torvador.gateway.relay

/**
 * Outcome of an outgoing SMS.
 *
 * - [Sent] — the message was sent for [Sent.requestId].
 * - [Failed] — sending failed with [Failed.errorCode]; [Failed.errorName] is its
 *              readable label for logging.
 */
sealed class OutgoingSmsResult {
    /**
     * requestId is required here, while Failed may carry none, since a failure can occur before
     * any request id exists.
     */
    data class Sent(val requestId: String) : OutgoingSmsResult()
    data class Failed(
        val errorCode: Int,
        val errorName: String,
        val requestId: String? = null,
    ) : OutgoingSmsResult()
}
