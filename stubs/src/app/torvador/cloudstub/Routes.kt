// Stand-in for the cloud server, for local runs and tests; not the real server.
// The HTTP routes and the relay websocket, in the paths and JSON forms the app reads.
package app.torvador.cloudstub

import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.auth.Authentication
import io.ktor.server.auth.Principal
import io.ktor.server.auth.authenticate
import io.ktor.server.auth.bearer
import io.ktor.server.auth.principal
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.Route
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

private data class DevicePrincipal(val deviceId: String) : Principal

private val ApplicationCall.deviceId: String get() = principal<DevicePrincipal>()!!.deviceId

private suspend fun ApplicationCall.error(status: HttpStatusCode, error: String, message: String) =
    respond(status, buildJsonObject { put("error", error); put("message", message) })

internal fun Application.cloudModule(stub: CloudStub) {
    install(ContentNegotiation) { json(Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = true }) }
    install(WebSockets)
    install(StatusPages) {
        exception<StubError> { call, e ->
            if (e.error == null) call.respond(e.status, "") else call.error(e.status, e.error, e.message.orEmpty())
        }
        exception<BadRequestException> { call, e -> call.error(HttpStatusCode.BadRequest, "invalid_request", e.message.orEmpty()) }
        exception<IllegalArgumentException> { call, e -> call.error(HttpStatusCode.BadRequest, "invalid_request", e.message.orEmpty()) }
    }
    install(Authentication) {
        bearer("device") { authenticate { cred -> stub.deviceFor(cred.token)?.let { DevicePrincipal(it) } } }
    }
    routing {
        post("/v1/auth/device-token") {
            val token = stub.exchangeDeviceToken(call.receive<DeviceTokenRequest>().deviceToken)
            call.respond(buildJsonObject { put("accessToken", token); put("expiresIn", stub.accessTtlSeconds); put("scope", "device") })
        }
        post("/v1/auth/pair/consume") { call.respond(stub.pair(call.receive<PairRequest>())) }
        get("/v1/version") { call.respond(stub.version ?: throw StubError(HttpStatusCode.NotFound)) }
        authenticate("device") {
            accountRoutes(stub)
            deviceRoutes(stub)
            messageRoutes(stub)
            forwarderRoutes(stub)
            routingRoutes(stub)
            post("/v1/diagnostics/logs") {
                stub.addDiagnostic(call.receive<DiagnosticsRequest>())
                call.respond(HttpStatusCode.NoContent)
            }
            webSocket("/v1/relay") {
                val deviceId = call.deviceId
                stub.relayOpened(deviceId, this)
                try {
                    for (frame in incoming) if (frame is Frame.Text) stub.onFrame(deviceId, frame.readText())
                } finally {
                    stub.relayClosed(deviceId, this)
                }
            }
        }
    }
}

private fun Route.accountRoutes(stub: CloudStub) {
    get("/v1/auth/me") { call.respond(stub.account) }
    get("/v1/billing/subscription") {
        val a = stub.account
        call.respond(buildJsonObject {
            put("plan", a.plan); put("status", a.planStatus); put("currentPeriodStart", null as String?)
            put("currentPeriodEnd", a.planExpiresAt); put("cancelAtPeriodEnd", a.cancelAtPeriodEnd)
        })
    }
}

private fun Route.deviceRoutes(stub: CloudStub) {
    get("/v1/devices") {
        val list = stub.devices.filter { !it.revoked }
        call.respond(DeviceList(list, list.size))
    }
    post("/v1/devices/sims/sync") {
        val (created, inactive) = stub.syncSims(call.deviceId, call.receive<SimsSyncRequest>().sims)
        call.respond(buildJsonObject { put("created", created); put("inactive", inactive) })
    }
    post("/v1/devices/push-token") {
        val req = call.receive<PushTokenRequest>()
        if (req.provider.isBlank()) throw StubError(HttpStatusCode.BadRequest, "invalid_request", "provider is required")
        stub.putPushToken(call.deviceId, req)
        call.respond(HttpStatusCode.NoContent)
    }
    patch("/v1/devices/{id}") { call.respond(stub.patchDevice(call.parameters["id"]!!, call.receive<DevicePatch>())) }
}

private fun Route.messageRoutes(stub: CloudStub) {
    get("/v1/messages") {
        val q = call.request.queryParameters
        val limit = q["limit"]?.let { it.toIntOrNull() ?: throw StubError(HttpStatusCode.BadRequest, "invalid_request", "bad limit") } ?: 50
        call.respond(stub.listMessages(q["direction"], q["status"], limit))
    }
    post("/v1/messages") {
        val m = stub.submitMessage(call.deviceId, call.receive<SendRequest>())
        call.respond(HttpStatusCode.Accepted, buildJsonObject { put("messageId", m.id); put("status", m.status); put("requestId", m.requestId) })
    }
}

private fun Route.forwarderRoutes(stub: CloudStub) {
    get("/v1/forwarders") {
        val items = stub.forwarders
        val sims = stub.sims.filter { it.active }.map { SimRef(it.slot, it.deviceId, it.name) }
        call.respond(ForwarderList(items, items.size, stub.forwardRateSeconds, stub.forwardRateBurst, sims, stub.signSimName))
    }
    post("/v1/forwarders") {
        val f = stub.createForwarder(call.receive<Forwarder>())
        stub.sendFrame("""{"type":"forwarders:changed"}""")
        call.respond(HttpStatusCode.Created, f)
    }
    post("/v1/forwarders/messenger-link") {
        call.respond(buildJsonObject { put("url", stub.messengerLink(call.receive<ChannelRequest>().channel)) })
    }
    delete("/v1/forwarders/{id}") {
        stub.deleteForwarder(call.parameters["id"]!!)
        stub.sendFrame("""{"type":"forwarders:changed"}""")
        call.respond(HttpStatusCode.NoContent)
    }
    for (kind in listOf("fired", "sms-sent")) post("/v1/forwarders/{id}/$kind") {
        stub.recordForwarderEvent(call.parameters["id"]!!, kind, null)
        call.respond(HttpStatusCode.NoContent)
    }
    for (kind in listOf("forward-email", "forward-max", "forward-telegram")) post("/v1/forwarders/{id}/$kind") {
        stub.recordForwarderEvent(call.parameters["id"]!!, kind, call.receive<ForwardRequest>())
        call.respond(HttpStatusCode.Accepted, buildJsonObject { put("accepted", true) })
    }
}

/** SIM routing: GET /v1/routing/detect?phone=... -> {operator, confidence}; GET /v1/routing/sims -> {sim_routes}. */
private fun Route.routingRoutes(stub: CloudStub) {
    get("/v1/routing/detect") {
        val phone = call.request.queryParameters["phone"]
        if (phone.isNullOrBlank()) {
            call.respond(HttpStatusCode.BadRequest, buildJsonObject { put("title", "phone is required"); put("status", 400); put("detail", "query parameter 'phone' is missing") })
            return@get
        }
        val op = stub.detectOperator(phone)
        call.respond(buildJsonObject { put("operator", op ?: "unknown"); put("confidence", if (op == null) "none" else "prefix") })
    }
    get("/v1/routing/sims") {
        call.respond(SimRoutes(stub.simRoutes(call.deviceId)))
    }
}
