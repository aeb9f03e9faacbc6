/*
 * Passes webhook storage calls through to the injected WebhookDao. Webhooks can be looked up by
 * event, and delivery outcomes are folded into stats inside the DAO.
 */
package app.torvador.gateway.data.repository

import app.torvador.gateway.data.dao.WebhookDao
import app.torvador.gateway.data.entity.WebhookEntity
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class WebhookRepository @Inject constructor(
    private val dao: WebhookDao
) {
    suspend fun save(webhook: WebhookEntity) {
        dao.upsert(webhook)
    }
    suspend fun getById(id: String) = dao.getById(id)
    suspend fun listByEvent(event: String) = dao.listByEvent(event)
    suspend fun list() = dao.list()
    suspend fun deleteById(id: String) = dao.deleteById(id) > 0
    /**
     * Exactly one delta is 1 on each call. A success sends successDelta 1, failureDelta 0 and
     * isHealthy true. A failure sends 0, 1 and false, so health reflects only the latest delivery.
     */
    suspend fun recordDelivery(id: String, success: Boolean, timestampMs: Long) {
        dao.updateDeliveryStats(
            id = id,
            successDelta = if (success) 1 else 0,
            failureDelta = if (!success) 1 else 0,
            timestampMs = timestampMs,
            isHealthy = success,
        )
    }
}
