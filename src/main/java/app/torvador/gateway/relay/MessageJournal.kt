package app.torvador.gateway.relay

import kotlinx.coroutines.flow.Flow

/**
 * Abstraction over the on-device SMS journal.
 */
interface MessageJournal {
    /** Append a single entry without suspending the caller. */
    fun record(entry: JournalEntry)

    /** Observe the most recent [limit] entries. */
    fun observeRecent(limit: Int): Flow<List<JournalEntry>>

    /** Observe the total entry count. */
    fun observeCount(): Flow<Int>

    /** Delete all entries older than [cutoffMillis]. */
    suspend fun purgeOlderThan(cutoffMillis: Long)

    /** Delete every entry. */
    suspend fun clearAll()

    /**
     * 7 days = 604,800,000 ms.
     */
    companion object {
        /** Retention period for journal rows (7 days). */
        const val RETENTION_MILLIS: Long = 7L * 24 * 60 * 60 * 1000

        /** Maximum number of rows shown on the journal screen. */
        const val SCREEN_LIMIT: Int = 200
    }
}
