/*
 * Forwards forwarder storage calls to the injected ForwarderDao as suspend functions.
 */
package app.torvador.gateway.data.repository

import app.torvador.gateway.data.dao.ForwarderDao
import app.torvador.gateway.data.entity.ForwarderEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class ForwarderRepository @Inject constructor(
    private val dao: ForwarderDao
) {
    suspend fun save(forwarder: ForwarderEntity) {
        dao.upsert(forwarder)
    }
    suspend fun getById(id: String) = dao.getById(id)
    suspend fun list() = dao.list()
    /**
     * True only when the DAO's returned count is above zero, so an id that matched nothing gives
     * false.
     */
    suspend fun deleteById(id: String) = dao.deleteById(id) > 0
    suspend fun recordMatch(id: String) {
        dao.incrementMatch(id)
    }
}
