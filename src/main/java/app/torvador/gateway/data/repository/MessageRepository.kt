/*
 * Forwards message storage calls to one injected MessageDao. The list and count methods take the
 * same four filters, so a caller can fetch one page and the matching total under identical
 * conditions.
 */
package app.torvador.gateway.data.repository

import app.torvador.gateway.data.dao.MessageDao
import app.torvador.gateway.data.entity.MessageEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class MessageRepository @Inject constructor(
    private val dao: MessageDao
) {
    suspend fun save(message: MessageEntity) {
        dao.upsert(message)
    }
    suspend fun update(message: MessageEntity) {
        dao.update(message)
    }
    suspend fun getById(id: String) = dao.getById(id)
    /**
     * The filters, limit and offset go to the DAO unchanged in this order. This wrapper applies no
     * defaults and does no checks.
     */
    suspend fun list(
        direction: String?,
        phoneNumber: String?,
        sinceMs: Long?,
        untilMs: Long?,
        limit: Int,
        offset: Int,
    ) = dao.list(direction, phoneNumber, sinceMs, untilMs, limit, offset)

    /**
     * Same filters as list but with no limit or offset, so it can give the total behind any paged
     * list call.
     */
    suspend fun count(
        direction: String?,
        phoneNumber: String?,
        sinceMs: Long?,
        untilMs: Long?,
    ) = dao.count(direction, phoneNumber, sinceMs, untilMs)

    /**
     * Becomes false when the DAO's count is zero.
     */
    suspend fun deleteById(id: String) = dao.deleteById(id) > 0
}
