package app.torvador.gateway.di

import app.torvador.gateway.core.Logger
import app.torvador.gateway.data.dao.JournalDao
import app.torvador.gateway.relay.JournalEntry
import app.torvador.gateway.relay.MessageJournal
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Room-backed [MessageJournal]. Writes are fire-and-forget on a
 * SupervisorJob scope; a failed insert is logged and doesn't cancel
 * the scope.
 *
 * The [observeRecent] flow maps stored entities back to the
 * domain-layer [JournalEntry]; rows with an unknown outcome name are
 * skipped rather than failing the whole flow.
 */
@Singleton
class RoomMessageJournal @Inject constructor(
    private val dao: JournalDao,
) : MessageJournal {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the scope is never cancelled
     * here, matching the singleton's lifetime.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun record(entry: JournalEntry) {
        // Returns before the insert runs, so a caller reading right after record may not yet see
        // the entry.
        scope.launch {
            // Catching Throwable also swallows cancellation, so a failed write is only logged and
            // never reaches the caller.
            try {
                dao.insert(entry.toEntity())
            } catch (t: Throwable) {
                Logger.w("MessageJournal", "record failed: ${t.message}")
            }
        }
    }

    /**
     * Fewer than limit entries may be emitted, because rows that fail to map are dropped.
     */
    override fun observeRecent(limit: Int) =
        dao.observeRecent(limit).map { list ->
            list.mapNotNull { it.toDomainOrNull() }
        }

    override fun observeCount() = dao.observeCount()

    override suspend fun purgeOlderThan(cutoffMillis: Long) {
        dao.purgeOlderThan(cutoffMillis)
    }

    override suspend fun clearAll() {
        dao.deleteAll()
    }
}
