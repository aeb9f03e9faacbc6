/*
 * Suspending contract that maps a phone to an operator with a confidence string and lists SIM
 * routes, each result wrapped in CoreResult.
 */
package app.torvador.gateway.sms.routing

import app.torvador.gateway.core.CoreResult

interface RoutingApi {
    data class DetectResult(val operator: DefCodeLookup.Operator, val confidence: String)
    data class SimRoute(
        val id: String,
        val slot: Int,
        val subscriptionId: Int,
        val operator: DefCodeLookup.Operator,
        val phone: String,
    )

    suspend fun detect(phone: String): CoreResult<DetectResult>
    suspend fun simRoutes(): CoreResult<List<SimRoute>>
}
