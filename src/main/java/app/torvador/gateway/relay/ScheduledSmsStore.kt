package app.torvador.gateway.relay

import kotlinx.coroutines.flow.Flow

/**
 * Durable store for scheduled local SMS sends.
 *
 * The dispatch timestamp is what makes delayed sends safe across a restart: a row that is
 * still stored and carries a start timestamp (see [markDispatchStarted]) is one whose outcome
 * is unknown, and it must never be resent.
 */
interface ScheduledSmsStore {
    /** Active schedules. */
    fun observeAll(): Flow<List<ScheduledSms>>

    /** Just the count of active schedules. */
    fun observeCount(): Flow<Int>

    /**
     * Returns every stored row, including ones whose dispatch has started.
     */
    suspend fun all(): List<ScheduledSms>

    /**
     * Null when no row has this id.
     */
    suspend fun get(id: String): ScheduledSms?

    suspend fun put(sms: ScheduledSms)

    /** Records that the radio is about to be touched for this row. */
    suspend fun markDispatchStarted(id: String, startedAt: Long)

    /**
     * Deleting a row also removes the only marker of an unknown outcome, so it must happen only
     * once the result is known or reported.
     */
    suspend fun delete(id: String)

    suspend fun deleteAll()

    /** Records a failed attempt and when the next one may run. */
    suspend fun recordAttempt(id: String, attempts: Int, nextAttemptAt: Long)

    /**
     * With these values a message gets at most three attempts, five minutes apart, so the last one
     * runs about ten minutes after the first.
     */
    companion object {
        /** Maximum number of send attempts for a scheduled message. */
        const val MAX_ATTEMPTS = 3

        /** Delay before a scheduled message is tried again: five minutes. */
        const val RETRY_DELAY_MILLIS = 5 * 60 * 1000L
    }
}
