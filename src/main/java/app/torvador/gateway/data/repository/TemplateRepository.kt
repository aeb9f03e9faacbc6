/*
 * Wraps TemplateDao for templates keyed by Long ids. Unlike the other repositories, creation
 * builds the entity here from its raw fields.
 */
package app.torvador.gateway.data.repository

import app.torvador.gateway.data.dao.TemplateDao
import app.torvador.gateway.data.entity.TemplateEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class TemplateRepository @Inject constructor(
    private val dao: TemplateDao
) {
    /**
     * Only name, text, variablesJson and createdAt are set, and every other field keeps the
     * entity's default. The Long returned is whatever dao.insert returns.
     */
    suspend fun create(name: String, text: String, variablesJson: String, createdAt: Long): Long =
        dao.insert(TemplateEntity(name = name, text = text, variablesJson = variablesJson, createdAt = createdAt))

    suspend fun update(template: TemplateEntity) {
        dao.update(template)
    }
    suspend fun getById(id: Long) = dao.getById(id)
    suspend fun list() = dao.list()
    suspend fun incrementUsage(id: Long) {
        dao.incrementUsage(id)
    }
    /**
     * True only when the DAO's count is above zero.
     */
    suspend fun deleteById(id: Long) = dao.deleteById(id) > 0
}
