/*
 * Maps a dispatch outcome and attempt number to the worker's next step.
 */
package app.torvador.gateway.relay

/**
 * Pure decision helper for [PendingForwardWorker].
 */
 fun decidePendingStep(
    outcome: DispatchOutcome,
    attemptNumber: Int,
    maxAttempts: Int,
): PendingStep = when (outcome) {
        DispatchOutcome.Dispatched -> PendingStep.Done
        // With maxAttempts 12, attempt 11 retries; attempt 12 gives up.
        DispatchOutcome.ConfigUnknown ->
            if (attemptNumber < maxAttempts) PendingStep.TryAgainLater else PendingStep.GiveUp
    }
