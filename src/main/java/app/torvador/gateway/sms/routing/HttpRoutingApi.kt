/*
 * Implements RoutingApi with two GET calls under the configured base URL. Each response DTO is
 * mapped to a RoutingApi type, with operator codes converted by DefCodeLookup.Operator.fromCode.
 * Both calls go through the private get, which adds the bearer token and throws on any status that
 * is not a success.
 */
package app.torvador.gateway.sms.routing

import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.core.runCatchingResult
import app.torvador.gateway.sms.routing.dto.DetectResultDto
import app.torvador.gateway.sms.routing.dto.SimRoutesResponseDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

/**
 * The routing API over HTTP, under [RoutingConfig.baseUrl]: `GET v1/routing/detect?phone=…` and
 * `GET v1/routing/sims`, with the device token as bearer. Failures come back as
 * [CoreResult.Failure].
 */
internal class HttpRoutingApi(
    private val httpClient: HttpClient,
    private val config: RoutingConfig,
    private val deviceTokenProvider: DeviceTokenProvider,
) : RoutingApi {

    override suspend fun detect(phone: String): CoreResult<RoutingApi.DetectResult> = runCatchingResult {
        // The map has one entry, so this yields a single phone pair formatted by
        // QueryEntryFormatter.
        val query = mapOf("phone" to phone).entries.joinToString("&", transform = QueryEntryFormatter)
        val dto = get("v1/routing/detect?$query").body<DetectResultDto>()
        RoutingApi.DetectResult(DefCodeLookup.Operator.fromCode(dto.operator), dto.confidence)
    }

    override suspend fun simRoutes(): CoreResult<List<RoutingApi.SimRoute>> = runCatchingResult {
        get("v1/routing/sims").body<SimRoutesResponseDto>().simRoutes.map {
            RoutingApi.SimRoute(it.id, it.slot, it.subscriptionId, DefCodeLookup.Operator.fromCode(it.operator), it.phone)
        }
    }

    private suspend fun get(path: String): HttpResponse {
        // A token set in config wins. The provider is asked only when config has none, and if both
        // are null no Authorization header is sent.
        val token = config.deviceToken ?: deviceTokenProvider.currentToken()
        // Trailing slashes are trimmed so exactly one separates base and path; for example, a base
        // of api/ gives api/v1/routing/sims.
        val response = httpClient.get(config.baseUrl.trimEnd('/') + "/" + path) {
            token?.let { bearerAuth(it) }
        }
        // Throws IllegalStateException naming the status code before any body is read, so a 404 or
        // 500 body is never decoded as a DTO.
        check(response.status.isSuccess()) { "routing API answered ${response.status.value}" }
        return response
    }
}
