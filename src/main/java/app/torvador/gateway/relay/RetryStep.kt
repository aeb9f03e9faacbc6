package app.torvador.gateway.relay

/**
 * The next step decided after one delivery attempt.
 */
sealed interface RetryStep {
    /** The message was delivered. */
    object Delivered : RetryStep

    /**
     * Stop using the primary route. [detail] carries the failure reason.
     */
    data class GiveUpOnPrimary(val detail: String) : RetryStep

    /** Leave the message for a later attempt. */
    object TryAgainLater : RetryStep
}
