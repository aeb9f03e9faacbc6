/*
 * Passes rule storage calls through to the injected RuleDao. It offers both an upsert-style save
 * and a plain update.
 */
package app.torvador.gateway.data.repository

import app.torvador.gateway.data.dao.RuleDao
import app.torvador.gateway.data.entity.RuleEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class RuleRepository @Inject constructor(
    private val dao: RuleDao
) {
    suspend fun save(rule: RuleEntity) {
        dao.upsert(rule)
    }
    suspend fun update(rule: RuleEntity) {
        dao.update(rule)
    }
    suspend fun getById(id: String) = dao.getById(id)
    suspend fun list() = dao.list()
    /**
     * Gives true only for a DAO count above zero.
     */
    suspend fun deleteById(id: String) = dao.deleteById(id) > 0
    /**
     * Match counting happens inside the DAO call, so this does no read-modify-write of its own.
     */
    suspend fun recordMatch(id: String) {
        dao.incrementMatch(id)
    }
}
