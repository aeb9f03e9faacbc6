/*
 * Paces forwarding using a single timestamp of state. configure sets the interval and burst.
 * delayForNextMs is called once per message; it both returns the wait and reserves the slot in one
 * synchronized step, so concurrent callers get distinct slots.
 */
package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import kotlin.math.max

/**
 * Paces forwards so a configured rate is never exceeded.
 *
 * Algorithm: GCRA (Generic Cell Rate Algorithm) — a burst budget of `burst`
 * messages replenished at one per `seconds`. State is a single
 * "theoretical arrival time" (TAT):
 *  - each message claims the next slot starting no earlier than now;
 *  - a message may be claimed up to [toleranceMs] = (burst - 1) * interval
 *    ahead of real time (that is the burst) — beyond that it must wait;
 *  - long idle periods never bank more than the burst tolerance.
 *
 * seconds == 0 disables the gate (delay always 0). Thread-safe.
 */
class ForwardRateGate(private val nowMs: () -> Long = System::currentTimeMillis) {

    private var intervalMs: Long = 0L
    private var theoreticalArrivalMs: Long = 0L
    private var toleranceMs: Long = 0L

    @Synchronized
    fun configure(
        seconds: Int,
        burst: Int,
    ) {
        // Seconds of zero or less disable the gate, and a burst below 1 counts as 1. The Long
        // multiply avoids Int overflow.
        val newInterval = if (seconds > 0) seconds * 1_000L else 0L
        val newTolerance = if (seconds > 0) (burst.coerceAtLeast(1) - 1) * newInterval else 0L
        // Re-applying an unchanged policy keeps the current reservations. A change resets the
        // arrival time, so the full burst is available again.
        if (newInterval == intervalMs && newTolerance == toleranceMs) return
        intervalMs = newInterval
        toleranceMs = newTolerance
        theoreticalArrivalMs = 0L
        Logger.i(TAG, "rate policy: interval=${intervalMs}ms burst window=${toleranceMs}ms")
    }

    /** Claims the next send slot; returns how long to wait before dispatching. */
    @Synchronized
    fun delayForNextMs(): Long {
        if (intervalMs == 0L) return 0L
        val now = nowMs()
        val arrival = max(theoreticalArrivalMs, now)
        // Example with seconds=5, burst=3 (interval 5000, tolerance 10000) from a fresh state at
        // now=0: the first three calls return 0 and move the arrival time to 15000. The fourth
        // returns 15000-10000-0 = 5000.
        val delay = (arrival - toleranceMs - now).coerceAtLeast(0L)
        theoreticalArrivalMs = arrival + intervalMs
        return delay
    }

    companion object {
        private const val TAG = "ForwardRateGate"
    }
}
