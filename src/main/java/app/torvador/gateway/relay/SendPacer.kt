package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Spaces outbound sends out by the user's configured delay so the phone does not transmit in a
 * burst.
 *
 * It is spacing, not a rate limit (no cap, no window): each wait is just `max(0, delay − gap since
 * the last send)`, so a send after a quiet period goes immediately. A delay of 0 is a no-op. The
 * last-send time is in-memory only.
 */
@Singleton
class SendPacer @Inject constructor(
    private val deviceTokenStore: DeviceTokenStore,
) {
    private val mutex = Mutex()
    /**
     * Starting at 0 means the first send after a process start never waits.
     */
    private var lastSendAtMs: Long = 0L

    /**
     * Suspends until it is this caller's "turn" to send, then returns (the caller then sends).
     * Calls are serialized so concurrent sends can't both slip under the interval. No-op when the
     * configured delay is 0.
     */
    suspend fun awaitTurn() {
        // The lock is held during the delay, so callers queue up and each one waits its full
        // spacing in turn.
        mutex.withLock {
            // Read inside the lock on every call, so a changed setting applies to the next send.
            val delayMs = deviceTokenStore.sendDelaySeconds().toLong() * 1000L
            // A delay of 0 disables spacing.
            if (delayMs > 0L) {
                // With a 5 s delay and 2 s since the last send, this waits 3 s; after 10 s of
                // quiet it is negative and there is no wait.
                val remaining = delayMs - (System.currentTimeMillis() - lastSendAtMs)
                if (remaining > 0L) {
                    Logger.d(logTag, "awaitTurn: waiting ${remaining}ms before next send")
                    delay(remaining)
                }
            }
            // Set even when spacing is off, so turning on a delay later measures from the most
            // recent send.
            lastSendAtMs = System.currentTimeMillis()
        }
    }

    private companion object {
        const val logTag = "SendPacer"
    }
}
