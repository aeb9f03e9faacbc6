package app.torvador.gateway.relay

/**
 * Result of trying to schedule an SMS for deferred send.
 *
 * The message was scheduled exactly, scheduled inexactly, or scheduling
 * failed with a [Failed.reason].
 */
sealed class ScheduleOutcome {
    /** Scheduled for the exact requested time. */
    data class Scheduled(val id: String) : ScheduleOutcome()

    /** Scheduled, but the send time is not exact. */
    data class ScheduledInexact(val id: String) : ScheduleOutcome()

    /** Scheduling failed; no message will be sent. */
    data class Failed(val reason: String) : ScheduleOutcome()
}
