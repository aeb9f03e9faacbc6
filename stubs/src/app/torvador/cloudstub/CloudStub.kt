// Stand-in for the cloud server, for local runs and tests; not the real server.
// Everything lives in memory; one account, the devices paired with it, and their websockets.
package app.torvador.cloudstub

import io.ktor.http.HttpStatusCode
import io.ktor.server.cio.CIO
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.embeddedServer
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import java.security.SecureRandom
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class CloudStub(port: Int) {
    /** The port listened on (the real one once started, also when 0 was asked for). */
    var port: Int = port
        private set
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The code a phone may pair with now; a new one is issued (and printed) after each use. */
    @Volatile var pairingCode: String = ""
        private set
    @Volatile var accessTtlSeconds: Long = 3600
    @Volatile var account = Account()
    /** Manifest of GET /v1/version; null gives 404. */
    @Volatile var version: VersionInfo? = null
    @Volatile var forwardRateSeconds = 0
    @Volatile var forwardRateBurst = 0
    @Volatile var signSimName = false
    /** When set, POST /v1/messages answers 402 {error:"upgrade_required"} (the plan does not allow sending). */
    @Volatile var upgradeRequired = false
    /** When set, PATCH /v1/devices/{id} answers 403 {error:"forbidden"}. */
    @Volatile var refuseDevicePatch = false
    /** Operator detection table, longest matching prefix wins; keys are digits with an optional '+'. */
    val operatorPrefixes: MutableMap<String, String> = ConcurrentHashMap(
        mapOf("+7900" to "tele2", "+7903" to "beeline", "+7910" to "mts", "+7920" to "megafon", "+7999" to "yota"),
    )

    internal val lock = Any()
    private val random = SecureRandom()
    private var server: ApplicationEngine? = null
    private val _devices = mutableListOf<Device>()
    private val deviceTokens = HashMap<String, String>()              // device token -> device id
    private val accessTokens = HashMap<String, Pair<String, Long>>()  // access token -> (device id, expiry ms)
    private val _messages = mutableListOf<Message>()
    private val _forwarders = mutableListOf<Forwarder>()
    private val _forwarderEvents = mutableListOf<ForwarderEvent>()
    private val _pushTokens = mutableListOf<PushToken>()
    private val _reports = mutableListOf<JsonObject>()
    private val _sims = mutableListOf<Sim>()
    private val _diagnostics = mutableListOf<Diagnostic>()
    private val _messengerLinks = mutableListOf<String>()
    private val sessions = ConcurrentHashMap<String, DefaultWebSocketServerSession>()
    private val relayOpens = AtomicInteger()

    val devices: List<Device> get() = synchronized(lock) { _devices.toList() }
    val messages: List<Message> get() = synchronized(lock) { _messages.toList() }
    val forwarders: List<Forwarder> get() = synchronized(lock) { _forwarders.toList() }
    val forwarderEvents: List<ForwarderEvent> get() = synchronized(lock) { _forwarderEvents.toList() }
    val pushTokens: List<PushToken> get() = synchronized(lock) { _pushTokens.toList() }
    /** Every frame read from a phone's websocket, in order (non-JSON text as {"raw": text}). */
    val reports: List<JsonObject> get() = synchronized(lock) { _reports.toList() }
    val sims: List<Sim> get() = synchronized(lock) { _sims.toList() }
    val diagnostics: List<Diagnostic> get() = synchronized(lock) { _diagnostics.toList() }
    val messengerLinks: List<String> get() = synchronized(lock) { _messengerLinks.toList() }
    /** Ids of the devices whose websocket is open now. */
    val connectedDevices: Set<String> get() = sessions.keys.toSet()
    /** How many websockets have been opened so far (reconnects count). */
    val relayConnectCount: Int get() = relayOpens.get()
    /** How many SIM lists the phone has uploaded. */
    @Volatile var simSyncCount: Int = 0
        private set

    fun start(): CloudStub {
        newPairingCode()
        val engine = embeddedServer(CIO, port = port, host = "127.0.0.1") { cloudModule(this@CloudStub) }
        engine.start(wait = false)
        server = engine
        port = runBlocking { engine.resolvedConnectors().first().port }
        println("Cloud stand-in (not the real server) on $baseUrl - pairing code: $pairingCode")
        return this
    }

    fun stop() {
        server?.stop(200, 1000)
        server = null
    }

    /** Issues a fresh pairing code (the old one stops working) and prints it. */
    fun newPairingCode(): String {
        pairingCode = "%06d".format(random.nextInt(1_000_000))
        if (server != null) println("Cloud stand-in: new pairing code: $pairingCode")
        return pairingCode
    }

    /** Adds or replaces (by device and slot) a SIM, e.g. to give it a phone number. */
    fun putSim(sim: Sim) = synchronized(lock) {
        _sims.removeAll { it.deviceId == sim.deviceId && it.slot == sim.slot }
        _sims += sim
    }

    /** Sends a text frame to one connected phone, or to all when [deviceId] is null; false when none got it. */
    suspend fun sendFrame(json: String, deviceId: String? = null): Boolean {
        val targets = if (deviceId == null) sessions.values.toList() else listOfNotNull(sessions[deviceId])
        return targets.count { runCatching { it.send(Frame.Text(json)) }.isSuccess } > 0
    }

    /** Drops every phone's websocket without a close frame, as a lost network would. */
    fun dropRelay() = sessions.values.forEach { it.cancel() }

    /** Closes every phone's websocket with [code] (4xxx tells the app not to reconnect). */
    fun closeRelay(code: Short, reason: String = "") = runBlocking {
        sessions.values.forEach { runCatching { it.close(CloseReason(code, reason)) } }
    }

    /** Waits until some phone's websocket is open. */
    suspend fun awaitRelay(timeoutMs: Long = 10_000): Boolean =
        withTimeoutOrNull(timeoutMs) { while (sessions.isEmpty()) delay(20); true } ?: false

    // ----- used by the routes -----

    internal fun deviceFor(bearer: String): String? = synchronized(lock) {
        val id = accessTokens[bearer]?.takeIf { it.second > System.currentTimeMillis() }?.first ?: deviceTokens[bearer]
        id?.takeIf { d -> _devices.any { it.id == d } }
    }

    internal fun exchangeDeviceToken(token: String): String = synchronized(lock) {
        val id = deviceTokens[token] ?: throw StubError(HttpStatusCode.Unauthorized, "invalid_token", "unknown device token")
        issueAccess(id)
    }

    internal fun pair(req: PairRequest): JsonObject = synchronized(lock) {
        if (req.code != pairingCode) throw StubError(HttpStatusCode.NotFound)
        val existing = _devices.firstOrNull { it.name == req.deviceName }
        if (existing != null && !req.rebind) {
            throw StubError(HttpStatusCode.Conflict, "device_exists", "a device named '${req.deviceName}' is already paired")
        }
        val device = existing ?: Device(id = newId("dev"), name = req.deviceName, createdAt = now()).also { _devices += it }
        if (existing != null) {  // rebinding: the old credentials stop working
            deviceTokens.values.removeAll { it == device.id }
            accessTokens.values.removeAll { it.first == device.id }
        }
        val deviceToken = newId("dt", 24)
        deviceTokens[deviceToken] = device.id
        if (req.sims.isNotEmpty()) syncSims(device.id, req.sims)
        newPairingCode()
        buildJsonObject {
            put("accessToken", issueAccess(device.id)); put("deviceToken", deviceToken); put("deviceId", device.id)
            put("expiresIn", accessTtlSeconds); put("rebound", existing != null)
        }
    }

    internal fun patchDevice(id: String, patch: DevicePatch): Device = updateDevice(id) { d ->
        if (refuseDevicePatch) throw StubError(HttpStatusCode.Forbidden, "forbidden", "device settings are locked")
        d.copy(
            forwardReceived = patch.forwardReceived ?: d.forwardReceived,
            gatewayEnabled = patch.gatewayEnabled ?: d.gatewayEnabled,
            activeSimCount = patch.activeSimCount ?: d.activeSimCount,
        )
    }

    /** Returns (created, inactive): slots not active before, and active slots missing from [names]. */
    internal fun syncSims(deviceId: String, names: List<SimName>): Pair<Int, Int> = synchronized(lock) {
        simSyncCount++
        var created = 0
        var inactive = 0
        for (n in names) {
            val i = _sims.indexOfFirst { it.deviceId == deviceId && it.slot == n.slot }
            if (i < 0 || !_sims[i].active) created++
            // A known slot keeps the name it has (set at pairing or on the dashboard); a new one takes the sent name.
            if (i < 0) _sims += Sim(deviceId, n.slot, n.name) else _sims[i] = _sims[i].copy(active = true)
        }
        val slots = names.map { it.slot }.toSet()
        _sims.replaceAll { s ->
            if (s.deviceId == deviceId && s.active && s.slot !in slots) { inactive++; s.copy(active = false) } else s
        }
        created to inactive
    }

    internal fun putPushToken(deviceId: String, req: PushTokenRequest) = synchronized(lock) {
        _pushTokens.removeAll { it.deviceId == deviceId && it.provider == req.provider }
        _pushTokens += PushToken(deviceId, req.provider, req.token)
        println("Cloud stand-in: push token of $deviceId (${req.provider}): ${req.token}")
    }

    internal fun listMessages(direction: String?, status: String?, limit: Int): MessageList = synchronized(lock) {
        val hits = _messages.asReversed().filter { (direction == null || it.direction == direction) && (status == null || it.status == status) }
        val page = hits.take(limit.coerceIn(1, 500))
        MessageList(page, hits.size, hits.size > page.size)
    }

    /**
     * Stores an outbound message as queued and relays it to the caller's phone (or any connected one);
     * one with a send time is stored as scheduled and handed to the phone's scheduler instead.
     */
    internal suspend fun submitMessage(callerId: String, req: SendRequest): Message {
        if (upgradeRequired) throw StubError(HttpStatusCode.PaymentRequired, "upgrade_required", "sending needs a paid plan")
        if (req.phoneNumber.isBlank() || req.text.isEmpty()) throw StubError(HttpStatusCode.BadRequest, "invalid_request", "phoneNumber and text are required")
        val targetId = if (sessions.containsKey(callerId)) callerId else sessions.keys.firstOrNull() ?: callerId
        val msg = synchronized(lock) {
            Message(
                id = newId("msg"), userId = account.userId, deviceId = targetId, deviceName = _devices.firstOrNull { it.id == targetId }?.name,
                phoneNumber = req.phoneNumber, text = req.text, status = if (req.sendAt == null) "queued" else "scheduled", requestId = newId("req"), createdAt = now(),
            ).also { _messages += it }
        }
        if (req.sendAt == null) relay(msg) else schedule(msg, req.sendAt)
        return msg
    }

    /** Hands a message to the phone's scheduler as an `sms:schedule` frame. */
    private suspend fun schedule(m: Message, sendAt: Long) {
        val frame = buildJsonObject {
            put("type", "sms:schedule")
            putJsonObject("payload") { put("id", m.requestId); put("phoneNumber", m.phoneNumber); put("text", m.text); put("sendAt", sendAt) }
        }
        sendFrame(frame.toString(), m.deviceId ?: return)
    }

    internal fun createForwarder(body: Forwarder): Forwarder {
        if (body.type.isBlank() || body.destination.isBlank()) throw StubError(HttpStatusCode.BadRequest, "invalid_request", "type and destination are required")
        val at = now()
        val f = body.copy(id = newId("fwd"), createdAt = at, updatedAt = at)
        synchronized(lock) { _forwarders += f }
        return f
    }

    internal fun deleteForwarder(id: String) = synchronized(lock) {
        if (!_forwarders.removeAll { it.id == id }) throw StubError(HttpStatusCode.NotFound, "not_found", "no forwarder $id")
    }

    internal fun recordForwarderEvent(id: String, kind: String, body: ForwardRequest?) = synchronized(lock) {
        if (_forwarders.none { it.id == id }) throw StubError(HttpStatusCode.NotFound, "not_found", "no forwarder $id")
        _forwarderEvents += ForwarderEvent(id, kind, body?.sender, body?.text, now())
    }

    internal fun messengerLink(channel: String): String {
        if (channel.isBlank()) throw StubError(HttpStatusCode.BadRequest, "invalid_request", "channel is required")
        val url = "$baseUrl/link/$channel/${newId("lnk")}"
        synchronized(lock) { _messengerLinks += url }
        return url
    }

    internal fun addDiagnostic(req: DiagnosticsRequest) = synchronized(lock) {
        _diagnostics += Diagnostic(req.deviceId, req.appVersion, req.body, now())
    }

    internal fun detectOperator(phone: String): String? {
        var digits = phone.filter { it.isDigit() }
        if (digits.length == 11 && digits.startsWith("8")) digits = "7" + digits.drop(1)
        return operatorPrefixes.entries.map { it.key.filter(Char::isDigit) to it.value }
            .filter { digits.startsWith(it.first) }.maxByOrNull { it.first.length }?.second
    }

    internal fun simRoutes(deviceId: String) = sims.filter { it.deviceId == deviceId && it.active }.sortedBy { it.slot }
        .map { SimRoute("$deviceId-${it.slot}", it.slot, it.subscriptionId, it.operator ?: detectOperator(it.phone) ?: "unknown", it.phone) }

    internal suspend fun relayOpened(deviceId: String, session: DefaultWebSocketServerSession) {
        sessions[deviceId] = session
        relayOpens.incrementAndGet()
        updateDevice(deviceId) { it.copy(online = true, lastSeenAt = now()) }
        val queued = synchronized(lock) { _messages.filter { it.deviceId == deviceId && it.status == "queued" && it.direction == "outbound" } }
        queued.forEach { relay(it) }
    }

    internal fun relayClosed(deviceId: String, session: DefaultWebSocketServerSession) {
        if (sessions.remove(deviceId, session)) runCatching { updateDevice(deviceId) { it.copy(online = false) } }
    }

    /** Records a frame from the phone and applies what it reports to the stored messages. */
    internal fun onFrame(deviceId: String, text: String) = synchronized(lock) {
        println("Cloud stand-in: from $deviceId: " + text.replace('\n', ' '))
        val obj = runCatching { Json.parseToJsonElement(text).jsonObject }.getOrElse { buildJsonObject { put("raw", text) } }
        _reports += obj
        val payload = obj["payload"] as? JsonObject
        val type = obj.str("type") ?: when {
            payload?.str("requestId") != null -> "sms:sent"
            obj.str("messageId") != null -> "delivery_status"
            else -> null
        }
        when (type) {
            "sms:sent" -> payload?.let { p -> setStatus(p.str("requestId"), p.str("status"), p["errorCode"]?.jsonPrimitive?.intOrNull) }
            "delivery_status" -> setStatus(obj.str("messageId"), obj.str("status") ?: obj.str("event"), obj["errorCode"]?.jsonPrimitive?.intOrNull)
            "sms:received" -> _messages += Message(
                id = newId("msg"), userId = account.userId, deviceId = deviceId, deviceName = _devices.firstOrNull { it.id == deviceId }?.name,
                phoneNumber = obj.str("phoneNumber").orEmpty(), text = obj.str("text").orEmpty(), status = "received",
                createdAt = obj.str("receivedAt") ?: now(), direction = "inbound",
            )
        }
        val i = _devices.indexOfFirst { it.id == deviceId }
        if (i >= 0) _devices[i] = _devices[i].copy(lastSeenAt = now())
    }

    // ----- helpers -----

    private fun setStatus(id: String?, status: String?, errorCode: Int?) {
        val i = _messages.indexOfFirst { id != null && (it.requestId == id || it.id == id) }
        if (i < 0 || status == null) return
        val m = _messages[i]
        _messages[i] = m.copy(
            status = status,
            errorCode = errorCode?.takeIf { it > 0 }?.toString() ?: m.errorCode,
            sentAt = m.sentAt ?: now().takeIf { status == "sent" || status == "delivered" },
            deliveredAt = m.deliveredAt ?: now().takeIf { status == "delivered" },
        )
    }

    private suspend fun relay(m: Message) {
        val frame = buildJsonObject {
            put("type", "sms:send")
            putJsonObject("payload") { put("requestId", m.requestId); put("phoneNumber", m.phoneNumber); put("text", m.text) }
        }
        sendFrame(frame.toString(), m.deviceId ?: return)
    }

    private fun updateDevice(id: String, change: (Device) -> Device): Device = synchronized(lock) {
        val i = _devices.indexOfFirst { it.id == id }
        if (i < 0) throw StubError(HttpStatusCode.NotFound, "not_found", "no device $id")
        change(_devices[i]).also { _devices[i] = it }
    }

    private fun issueAccess(deviceId: String): String {
        val token = newId("at", 24)
        accessTokens[token] = deviceId to System.currentTimeMillis() + accessTtlSeconds * 1000
        return token
    }

    private fun newId(prefix: String, bytes: Int = 8): String =
        prefix + "_" + ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
}

internal fun now(): String = Instant.now().toString()

/**
 * Starts the stand-in on 127.0.0.1 at the port given (default 8090) and blocks. A line
 * `frame <json>` on standard input is sent to the connected phones, as the cloud would send it.
 */
fun main(args: Array<String>) {
    val stub = CloudStub(args.firstOrNull()?.toIntOrNull() ?: 8090).start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    generateSequence(::readLine).map(String::trim).filter(String::isNotEmpty).forEach { line ->
        val json = line.removePrefix("frame").trim()
        println("Cloud stand-in: " + when {
            !line.startsWith("frame ") -> "unknown command; use: frame <json>"
            runBlocking { stub.sendFrame(json) } -> "frame sent"
            else -> "no phone connected"
        })
    }
    Thread.currentThread().join()
}
