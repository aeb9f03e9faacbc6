package app.torvador.gateway.relay

/**
 * Each dispatch outcome maps to exactly one of these three steps, so the worker's when needs no
 * else branch.
 */
sealed interface PendingStep {
    /** Message dispatched — stop the workflow. */
    object Done : PendingStep
    /** Rules not loaded yet and we still have attempts left — retry. */
    object TryAgainLater : PendingStep
    /** Rules never loaded and we're out of attempts — drop it and record the loss. */
    object GiveUp : PendingStep
}
