package app.torvador.gateway.di

import app.torvador.gateway.data.dao.ScheduledSmsDao
import app.torvador.gateway.relay.ScheduledSms
import app.torvador.gateway.relay.ScheduledSmsStore
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Singleton
class RoomScheduledSmsStore @Inject constructor(
    private val dao: ScheduledSmsDao,
) : ScheduledSmsStore {

    override suspend fun put(sms: ScheduledSms) {
        dao.upsert(sms.toEntity())
    }

    /**
     * Returns null when no row has this id, because the row is only mapped when the DAO finds one.
     */
    override suspend fun get(id: String): ScheduledSms? =
        dao.getById(id)?.toDomain()

    override suspend fun all(): List<ScheduledSms> =
        dao.getAll().map { it.toDomain() }

    /**
     * The DAO emits the whole table each time, and each emission is converted row by row.
     */
    override fun observeAll(): Flow<List<ScheduledSms>> =
        dao.observeAll().map { rows -> rows.map { it.toDomain() } }

    override fun observeCount(): Flow<Int> = dao.observeCount()

    override suspend fun recordAttempt(id: String, attempts: Int, nextAttemptAt: Long) {
        dao.recordAttempt(id, attempts, nextAttemptAt)
    }

    override suspend fun markDispatchStarted(id: String, startedAt: Long) {
        dao.markDispatchStarted(id, startedAt)
    }

    override suspend fun delete(id: String) {
        dao.deleteById(id)
    }

    override suspend fun deleteAll() {
        dao.deleteAll()
    }
}
