/*
 * Answers routing calls from the local range table alone. detect always succeeds, tagging its
 * result "def", or "none" when the operator is UNKNOWN, and simRoutes returns an empty list.
 */
package app.torvador.gateway.sms.routing

import app.torvador.gateway.core.CoreResult

class MockRoutingApi : RoutingApi {
    override suspend fun detect(phone: String): CoreResult<RoutingApi.DetectResult> {
        val op = DefCodeLookup.operatorFor(phone)
        return CoreResult.Success(
            RoutingApi.DetectResult(op, if (op == DefCodeLookup.Operator.UNKNOWN) "none" else "def"),
        )
    }

    override suspend fun simRoutes(): CoreResult<List<RoutingApi.SimRoute>> =
        CoreResult.Success(emptyList())
}
