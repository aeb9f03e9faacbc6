/*
 * Serves GET /v1/devices. Each request first uses one slot of the caller's read budget, which is
 * shared with any other route that uses the read group for the same client key. It then maps the
 * selector's active SIMs into device DTOs. A refused request gets a 429 problem body and goes no
 * further.
 */
package app.torvador.gateway.server.routes.native_

import app.torvador.gateway.server.dto.DeviceDto
import app.torvador.gateway.server.dto.DeviceListResponse
import app.torvador.gateway.server.dto.ProblemDto
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.ratelimit.clientKey
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.sms.SimInfo
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import io.ktor.server.routing.route

/**
 * Returns the device's active SIMs. Answers 429 when the read limit is exceeded;
 * otherwise 200, even for an empty list.
 */
fun Route.deviceRoutes(
    multiSimSelector: MultiSimSelector,
    rateLimiter: RateLimiter,
) {
    route("/v1/devices") {
        get {
            // Checked against the read group at 600 calls per 60000 ms window, so the 601st call
            // from one host within a window is refused.
            if (!rateLimiter.allow(
                    clientKey = clientKey(),
                    routeGroup = RateLimiter.GROUP_READ,
                    limitPerWindow = RateLimiter.LIMIT_READ,
                    windowMs = RateLimiter.WINDOW_MS,
                )
            ) {
                call.respond(
                    HttpStatusCode.TooManyRequests,
                    ProblemDto(title = "Rate limit exceeded", status = 429),
                )
                // Leaving the handler here keeps a second response from being sent after the 429.
                return@get
            }
            // Each SIM's id is built from its subscription id, so subscription 3 becomes "sim_3".
            val sims =
                multiSimSelector.listActiveSims().map { info: SimInfo ->
                    DeviceDto(
                        id = "sim_${info.subscriptionId}",
                        slotIndex = info.slotIndex,
                        carrierName = info.carrierName,
                        phoneNumber = info.number,
                        countryIso = info.countryIso,
                        isActive = info.isActive,
                        subscriptionId = info.subscriptionId,
                    )
                }
            call.respond(HttpStatusCode.OK, DeviceListResponse(sims))
        }
    }
}
