package app.torvador.gateway.journal

import android.content.Context

import app.torvador.gateway.relay.ForwarderDispatchClient
import app.torvador.gateway.relay.JournalEntry
import app.torvador.gateway.relay.MessageJournal
import app.torvador.gateway.relay.MessageJournalEntryPoint

import dagger.hilt.android.EntryPointAccessors

import kotlinx.coroutines.flow.Flow

/**
 * Wraps [MessageJournal] and the [ForwarderDispatchClient] for the journal
 * screen, resolved through the application context.
 */
class GatewayJournalStateHolder(context: Context) {

    /**
     * The application context is used so the holder keeps no reference to an activity.
     */
    private val entryPoint = EntryPointAccessors.fromApplication(
        context.applicationContext,
        MessageJournalEntryPoint::class.java,
    )

    private val journal = entryPoint.messageJournal()
    private val forwarderDispatchClient = entryPoint.forwarderDispatchClient()

    /** Newest 200 journal rows. */
    val recent: Flow<List<JournalEntry>> = journal.observeRecent(limit = MessageJournal.SCREEN_LIMIT)

    /** Drop rows older than seven days. */
    suspend fun purgeExpired() {
        // Seven days before now on the wall clock.
        journal.purgeOlderThan(System.currentTimeMillis() - MessageJournal.RETENTION_MILLIS)
    }

    /**
     * Removes every row, not only expired ones.
     */
    suspend fun clearAll() {
        journal.clearAll()
    }

    /** Dispatches a test message through [ForwarderDispatchClient] and returns its result. */
    suspend fun sendTest(): Int = forwarderDispatchClient.dispatchTest()
}
