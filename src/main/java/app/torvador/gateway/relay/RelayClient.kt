/*
 * Keeps one authenticated WebSocket to the relay open through a retrying loop and turns its text
 * frames into typed commands for the rest of the app. connect launches runConnectionLoop under
 * lifecycleMutex. Each pass refreshes the JWT over HTTP, opens a session in connectAndRunOnce and
 * starts heartbeatLoop beside it, and handleTextFrame routes the incoming frames onto the
 * SharedFlows. The send* methods write to whichever session lastWebSocketSession holds, which is
 * set on open and cleared on every exit path, so they return false between sessions.
 * classifyCloseCode turns close codes into backoff or stopping, and disconnect tears the loop down
 * but leaves scope reusable.
 */
package app.torvador.gateway.relay

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.relay.protocol.CallReceivedMessage
import app.torvador.gateway.relay.protocol.DeliveryStatusReport
import app.torvador.gateway.relay.protocol.RelayJson
import app.torvador.gateway.relay.protocol.SmsCommand
import app.torvador.gateway.relay.protocol.SmsReceivedMessage
import app.torvador.gateway.relay.protocol.SmsScheduleCancelMessage
import app.torvador.gateway.relay.protocol.SmsScheduleMessage
import app.torvador.gateway.relay.protocol.SmsSendMessage
import app.torvador.gateway.relay.protocol.SmsSentMessage
import app.torvador.gateway.relay.protocol.SmsStatusQueryMessage
import app.torvador.gateway.relay.protocol.SmsStatusQueryPayload
import app.torvador.gateway.relay.protocol.SmsStatusReplyMessage
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.websocket.CloseReason
import io.ktor.websocket.DefaultWebSocketSession
import io.ktor.websocket.Frame
import io.ktor.websocket.WebSocketSession
import io.ktor.websocket.close
import io.ktor.websocket.readReason
import io.ktor.websocket.readText
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.random.Random
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Owns the outbound WebSocket to the relay.
 *
 * Lifecycle:
 *   - [connect] starts the connection loop (idempotent)
 *   - loop refreshes the auth JWT if needed, picks the JWT (or falls back to
 *     the device token), opens a WebSocket with
 *     `Authorization: Bearer <token>`, and parks on incoming frames
 *   - on disconnect, exponential backoff with ±25% jitter:
 *       delay = min(1000 * 2^attempt, 30_000) ± 25%
 *   - a 4xxx close from the server stops the loop
 *   - [disconnect] cancels the loop, closes the active socket, and
 *     transitions to [ConnectionState.Disconnected]
 */
@Singleton
class RelayClient @Inject constructor(
    @ApplicationContext private val context: Context,
    private val deviceTokenStore: DeviceTokenStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val httpClient: HttpClient,
    /** Dedup ledger consulted by the sms:status_query handler to report
     *  per-id status. */
    private val sentLedger: SentSmsLedger,
) {
    private val logTag = "RelayClient"

    /** Public observable state — driven into UI / diagnostics. */
    sealed class ConnectionState {
        data object Disconnected : ConnectionState()
        /**
         * attempt is the loop's consecutive-failure counter at the moment of dialing; it is 0
         * after a fresh start or a normal exit.
         */
        data class Connecting(val attempt: Int) : ConnectionState()
        /**
         * Stamped from the wall clock when the socket opens, not when the first frame arrives.
         */
        data class Connected(val sinceEpochMs: Long) : ConnectionState()
        /**
         * delayMs is the jittered backoff, or a flat 30000 when no credential is stored; attempt
         * is not bumped during that wait.
         */
        data class WaitingForReconnect(val attempt: Int, val delayMs: Long) : ConnectionState()
    }

    /**
     * Written by the loop, disconnect and connectAndRunOnce; as a StateFlow it keeps only the
     * latest value, so a slow observer can miss short-lived states.
     */
    private val _connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * Incoming legacy flat-protocol `send_sms` commands from the relay.
     * Wrapped `type: "sms:send"` frames arrive on [incomingWrapped] instead.
     */
    private val _incomingMessages = MutableSharedFlow<SmsCommand>(extraBufferCapacity = 64)
    /**
     * There is no replay, so a collector sees only commands emitted after it subscribes, and with
     * no collector at all tryEmit discards them.
     */
    val incomingMessages: SharedFlow<SmsCommand> = _incomingMessages.asSharedFlow()

    /** Wrapped `type: "sms:send"` frames from the dashboard. */
    private val _incomingWrapped = MutableSharedFlow<SmsSendMessage>(extraBufferCapacity = 64)
    val incomingWrapped: SharedFlow<SmsSendMessage> = _incomingWrapped.asSharedFlow()

    /** `forwarders:changed` control frames. */
    private val _forwardersChanged = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    /**
     * Carries only the fact of a change, with room for 4 pending signals before tryEmit starts
     * dropping further ones.
     */
    val forwardersChanged: SharedFlow<Unit> = _forwardersChanged.asSharedFlow()

    /** `sms:schedule` frames from the dashboard. */
    private val _scheduleRequests = MutableSharedFlow<SmsScheduleMessage>(extraBufferCapacity = 8)
    /**
     * Up to 8 unconsumed schedule frames can queue behind a slow collector; after that, further
     * ones are dropped by tryEmit.
     */
    val scheduleRequests: SharedFlow<SmsScheduleMessage> = _scheduleRequests.asSharedFlow()

    /** `sms:schedule:cancel` frames from the dashboard. */
    private val _scheduleCancels = MutableSharedFlow<SmsScheduleCancelMessage>(extraBufferCapacity = 8)
    val scheduleCancels: SharedFlow<SmsScheduleCancelMessage> = _scheduleCancels.asSharedFlow()

    // ----- internal state -----

    /**
     * Long-lived scope. Disconnect cancels children but leaves the scope
     * usable so a later [connect] can relaunch a fresh loop job.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /** Single-flight mutex for connect/disconnect transitions. */
    private val lifecycleMutex = Mutex()

    /** Currently-running connection loop job (null when disconnected). */
    private var connectionJob: Job? = null

    /** Serialises the outbound frame writes of the send* methods. */
    private val sendMutex = Mutex()

    /**
     * The open session, or null between sessions; only connectAndRunOnce and disconnect set or
     * clear it, and every send method reads it to decide whether to write.
     */
    private var lastWebSocketSession: WebSocketSession? = null

    /** Network availability callback — unregistered on disconnect. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // ----- public API -----

    /**
     * Starts (or returns the existing) connection loop. Returns the [Job]
     * driving the retry loop so tests can join it.
     *
     * Idempotent: calling [connect] twice while the first loop is still
     * running is a no-op (returns the existing job).
     */
    suspend fun connect(): Job = lifecycleMutex.withLock {
        // Runs under lifecycleMutex, so two concurrent callers cannot both see no job and start
        // two loops.
        val existing = connectionJob
        // A job that has finished, for example after a non-reconnectable close, counts as not
        // running, so connect starts a new loop.
        if (existing != null && existing.isActive) {
            Logger.d(logTag, "connect() called but already running — no-op")
            return@withLock existing
        }
        Logger.d(logTag, "connect(): starting connection loop")
        // Registered before launching so that reachability changes are already observed during the
        // first dial; the method returns early if a callback is already held.
        registerNetworkCallback()
        // Launched in the long-lived scope rather than the caller's, so the loop outlives the
        // suspending call that started it.
        val job = scope.launch { runConnectionLoopJob() }
        connectionJob = job
        return@withLock job
    }

    /**
     * Cancels the loop, closes the active socket, unregisters the
     * connectivity callback. Safe to call when already disconnected.
     */
    suspend fun disconnect() = lifecycleMutex.withLock {
        Logger.d(logTag, "disconnect(): tearing down")
        // Cancelling the job unwinds connectAndRunOnce through its finally block, which also stops
        // the heartbeat and clears the session.
        connectionJob?.cancel()
        connectionJob = null
        // Closing here sends a NORMAL (1000) close directly rather than relying only on the
        // cancelled loop reaching its finally block.
        lastWebSocketSession?.close(
            CloseReason(CloseReason.Codes.NORMAL, "client disconnect"),
        )
        lastWebSocketSession = null
        unregisterNetworkCallback()
        // The cancelled loop never writes a terminal state of its own, so this is what tells
        // observers the client is down.
        _connectionState.value = ConnectionState.Disconnected
    }

    /**
     * Outbound delivery status report.
     *
     * Returns true iff a frame was actually written to the wire. False when
     * there is no active session or the send failed.
     */
    suspend fun sendDeliveryStatus(report: DeliveryStatusReport): Boolean {
        // sendMutex keeps frames from concurrent callers from interleaving; the session is read
        // inside the lock, so the null check and the write refer to the same session.
        return sendMutex.withLock {
            val session = lastWebSocketSession
            // Nothing is queued: a report made while reconnecting is lost unless the caller acts
            // on the false result.
            if (session == null) {
                Logger.w(logTag, "sendDeliveryStatus: no active session — dropping ${report.messageId}")
                false
            } else {
                val txt = RelayJson.parser.encodeToString(DeliveryStatusReport.serializer(), report)
                try {
                    session.send(Frame.Text(txt))
                    Logger.d(logTag, "sendDeliveryStatus: sent messageId=${report.messageId} status=${report.status}")
                    true
                } catch (e: Exception) {
                    Logger.w(logTag, "sendDeliveryStatus: send failed for ${report.messageId}: ${e.message}")
                    false
                }
            }
        }
    }

    /**
     * `sms:sent` frame after the device dispatches a queued outbound.
     *
     * Returns true iff a frame was written.
     */
    suspend fun sendSmsSentMessage(
        requestId: String,
        status: String,
        errorCode: Int = 0,
    ): Boolean {
        return sendMutex.withLock {
            val session = lastWebSocketSession
            if (session == null) {
                Logger.w(logTag, "sendSmsSentMessage: no active session — dropping requestId=$requestId")
                false
            } else {
                // status is passed through as a plain string without being checked here; errorCode
                // defaults to 0 and is sent as given.
                val msg = SmsSentMessage(
                    payload = SmsSentMessage.Payload(
                        requestId = requestId,
                        status = status,
                        errorCode = errorCode,
                    ),
                )
                val txt = RelayJson.parser.encodeToString(SmsSentMessage.serializer(), msg)
                try {
                    session.send(Frame.Text(txt))
                    Logger.i(logTag, "sendSmsSentMessage: sent requestId=$requestId status=$status errorCode=$errorCode")
                    true
                } catch (e: Exception) {
                    Logger.w(logTag, "sendSmsSentMessage: send failed for requestId=$requestId: ${e.message}")
                    false
                }
            }
        }
    }

    /**
     * Emits an `sms:received` frame for an SMS received on the device.
     *
     * Returns true iff a frame was written; false when there is no active
     * session or the send failed.
     */
    suspend fun sendSmsReceived(
        phoneNumber: String,
        text: String,
        receivedAt: String,
    ): Boolean {
        return sendMutex.withLock {
            val session = lastWebSocketSession
            if (session == null) {
                // Only the redacted number is logged here; the message text never appears in any
                // log line of this method, only its length on success.
                Logger.w(logTag, "sendSmsReceived: no active session — dropping message from ${redact(phoneNumber)}")
                false
            } else {
                val msg = SmsReceivedMessage(
                    phoneNumber = phoneNumber,
                    text = text,
                    receivedAt = receivedAt,
                )
                val txt = RelayJson.parser.encodeToString(SmsReceivedMessage.serializer(), msg)
                try {
                    session.send(Frame.Text(txt))
                    Logger.i(logTag, "sendSmsReceived: sent message from ${redact(phoneNumber)} (${text.length} chars)")
                    true
                } catch (e: Exception) {
                    Logger.w(logTag, "sendSmsReceived: send failed: ${e.message}")
                    false
                }
            }
        }
    }

    /**
     * Emits a call-received frame for an incoming call on the device.
     * Returns true iff a frame was written.
     */
    suspend fun sendCallReceived(
        phoneNumber: String,
        receivedAt: String,
    ): Boolean {
        return sendMutex.withLock {
            val session = lastWebSocketSession
            if (session == null) {
                // Same contract as the other send methods: no session means the event is dropped
                // and false is returned.
                Logger.w(logTag, "sendCallReceived: no active session — dropping call from ${redact(phoneNumber)}")
                false
            } else {
                val msg = CallReceivedMessage(
                    phoneNumber = phoneNumber,
                    receivedAt = receivedAt,
                )
                val txt = RelayJson.parser.encodeToString(CallReceivedMessage.serializer(), msg)
                try {
                    session.send(Frame.Text(txt))
                    Logger.i(logTag, "sendCallReceived: sent call from ${redact(phoneNumber)}")
                    true
                } catch (e: Exception) {
                    Logger.w(logTag, "sendCallReceived: send failed: ${e.message}")
                    false
                }
            }
        }
    }

    /**
     * Answers an `sms:status_query` from the [SentSmsLedger]:
     *
     *   - handle present in the ledger → status "sent"
     *   - not present → "unknown"
     */
    private suspend fun answerStatusQuery(payload: SmsStatusQueryPayload) {
        // 'w:' and the legacy 'l:' key are both looked up for each id.
        val statuses = payload.requestIds.associateWith { id ->
            val sent = sentLedger.findSent("w:$id") ?: sentLedger.findSent("l:$id")
            // Example: ids ["a","b"] with only "l:a" in the ledger give {a=sent, b=unknown}; a
            // duplicated id collapses to a single map key.
            if (sent != null) SmsStatusReplyMessage.STATUS_SENT else SmsStatusReplyMessage.STATUS_UNKNOWN
        }
        // sentN is used only for the log line.
        val sentN = statuses.count { it.value == SmsStatusReplyMessage.STATUS_SENT }
        Logger.i(
            logTag,
            "answerStatusQuery: ${statuses.size} asked, $sentN actually sent " +
                "(queryId=${payload.queryId})",
        )
        // The reply takes sendMutex like every other write, so it is dropped if the session ended
        // while the ledger was being read.
        sendStatusReply(payload.queryId, statuses)
    }

    /**
     * Replies to the dashboard's `sms:status_query`.
     * Returns true iff a frame was written.
     */
    private suspend fun sendStatusReply(queryId: String, statuses: Map<String, String>): Boolean {
        return sendMutex.withLock {
            val session = lastWebSocketSession
            if (session == null) {
                Logger.w(logTag, "sendStatusReply: no active session — dropping queryId=$queryId")
                false
            } else {
                // The map is keyed by the original request ids, without the w: or l: prefixes used
                // for the lookups.
                val msg = SmsStatusReplyMessage(queryId = queryId, statuses = statuses)
                val txt = RelayJson.parser.encodeToString(SmsStatusReplyMessage.serializer(), msg)
                try {
                    session.send(Frame.Text(txt))
                    true
                } catch (e: Exception) {
                    Logger.w(logTag, "sendStatusReply: send failed for queryId=$queryId: ${e.message}")
                    false
                }
            }
        }
    }

    // ----- core loop -----

    /**
     * Top-level retry loop. Refreshes the JWT, reads the token, opens the
     * socket and parks on incoming frames, then a) on normal exit resets
     * the attempt counter, b) on disconnect computes the backoff delay for
     * the next attempt and sleeps, c) on a non-reconnectable close stops.
     */
    private suspend fun runConnectionLoop() {
        // attempt counts consecutive failed sessions and sets the backoff; being local, it starts
        // again at 0 whenever a new loop is launched.
        var attempt = 0
        // The SupervisorJob scope stays active after disconnect cancels only the loop job, so the
        // loop actually ends through cancellation of its delays and network calls.
        while (scope.isActive) {
            // Its Boolean result is not consulted; what matters is the JWT it may have left in
            // deviceTokenStore, read on the next line.
            refreshJwtIfNeeded()
            // Prefers a non-blank JWT; otherwise it takes the raw device token, which may itself
            // be null or blank.
            val token = deviceTokenStore.authJwt()?.takeIf { it.isNotBlank() }
                ?: deviceTokenStore.token()
            if (token.isNullOrBlank()) {
                Logger.w(logTag, "runConnectionLoop: no device token or JWT — waiting 30s before retry")
                // attempt is not advanced here, so once a credential appears the next connection
                // still starts with the shortest backoff.
                _connectionState.value = ConnectionState.WaitingForReconnect(attempt, 30_000L)
                delay(30_000L)
                continue
            }
            // Only a null JWT triggers this warning; a blank one falls back to the device token
            // without it.
            if (token == deviceTokenStore.token() && deviceTokenStore.authJwt() == null) {
                Logger.w(logTag, "runConnectionLoop: no JWT yet, falling back to device_token (server may reject)")
            }

            _connectionState.value = ConnectionState.Connecting(attempt)
            Logger.d(logTag, "runConnectionLoop: connecting (attempt $attempt)")

            // Suspends for the whole life of the session and returns only after the session has
            // ended.
            val disconnectReason = connectAndRunOnce(token)
            // A session that got as far as Connected ends the run of failures.
            if (_connectionState.value is ConnectionState.Connected) attempt = 0

            when (disconnectReason) {
                is SessionOutcome.NormalExit -> {
                    // A clean end restarts the count, and the loop reconnects at once with no
                    // delay.
                    attempt = 0
                }
                is SessionOutcome.Disconnected -> {
                    // Example: attempt 2 gives 4000 ms ±1000, so the loop sleeps between 3000 and
                    // 5000 ms before attempt 3.
                    val delayMs = nextBackoffDelay(attempt)
                    Logger.w(
                        logTag,
                        "runConnectionLoop: session ended (${disconnectReason.reason}), reconnecting in ${delayMs}ms (next attempt $attempt)",
                    )
                    _connectionState.value = ConnectionState.WaitingForReconnect(attempt, delayMs)
                    delay(delayMs)
                    // Incremented after the sleep, so the state and the log line both carry the
                    // value from before the increment.
                    attempt += 1
                }
                is SessionOutcome.NonReconnectable -> {
                    Logger.e(
                        logTag,
                        "runConnectionLoop: non-reconnectable close (${disconnectReason.reason}); stopping loop. Operator must clear token and re-pair to recover.",
                    )
                    _connectionState.value = ConnectionState.Disconnected
                    // Returning ends the job, so connectionJob becomes inactive and a later
                    // connect starts a fresh loop.
                    return
                }
            }
        }
    }

    /**
     * Ensures a valid auth JWT by posting the device token to
     * `/v1/auth/device-token` when the stored one is not valid. Returns true
     * if a valid JWT is available, false on refresh failure (caller may
     * still attempt a connect with the raw device token).
     *
     * Best-effort: invoked at the top of [runConnectionLoop] before each
     * connect attempt and non-fatal on failure.
     */
    private suspend fun refreshJwtIfNeeded(): Boolean {
        // No network call is made while the stored JWT is still valid.
        if (deviceTokenStore.isAuthJwtValid()) return true
        // With no device token there is nothing to exchange, so no request is sent.
        val deviceToken = deviceTokenStore.token()?.takeIf { it.isNotBlank() } ?: return false
        return try {
            // api base = relay base, swapping the WS scheme back to https.
            val httpBase = relayUrl()
                .replaceFirst("ws", "http")
                .replaceFirst("/v1/relay", "/v1/auth/device-token")
            // The endpoint comes from the relay address by swapping the scheme to https and the
            // relay path for the auth path.
            val resp: HttpResponse = httpClient.post(httpBase) {
                contentType(ContentType.Application.Json)
                // JsonPrimitive renders the token as a quoted, escaped JSON string, so quotes or
                // backslashes in it cannot break the body.
                setBody("""{"deviceToken":${JsonPrimitive(deviceToken)}}""")
            }
            // Accepts either expiresIn or expires_in for the lifetime.
            val parsed = Json.parseToJsonElement(resp.bodyAsText()).jsonObject
            // A body that is not a JSON object has already thrown in the parse above and ends in
            // the catch as a failed refresh.
            val jwt = parsed["accessToken"]?.jsonPrimitive?.content
            val expiresInSec = parsed["expiresIn"]?.jsonPrimitive?.longOrNull
                ?: parsed["expires_in"]?.jsonPrimitive?.longOrNull
            // A missing token, or an expiry of zero or less, is rejected and nothing is stored.
            if (jwt.isNullOrBlank() || expiresInSec == null || expiresInSec <= 0) {
                Logger.w(logTag, "refreshJwtIfNeeded: response missing accessToken/expiresIn")
                false
            } else {
                // Example: expiresIn 3600 stores the current time plus 3,600,000 ms as the expiry.
                val expiresAtMs = System.currentTimeMillis() + (expiresInSec * 1000L)
                deviceTokenStore.setAuthJwt(jwt, expiresAtMs)
                Logger.i(logTag, "refreshJwtIfNeeded: JWT refreshed, expires in ${expiresInSec}s")
                true
            }
        } catch (e: Exception) {
            Logger.w(logTag, "refreshJwtIfNeeded: failed: ${e.message}")
            false
        }
    }

    /**
     * Opens one WebSocket session, runs the incoming-frame consumer, and
     * returns a [SessionOutcome] when the session ends.
     */
    private suspend fun connectAndRunOnce(token: String): SessionOutcome {
        // Any failure to open, including a refused handshake, becomes Disconnected and leads to
        // backoff, never to stopping the loop.
        val session: WebSocketSession = try {
            httpClient.webSocketSession {
                url(relayUrl())
                // buildAuthHeader runs inside the builder, so a blank token would also surface
                // here as an open failure.
                header(HttpHeaders.AUTHORIZATION, buildAuthHeader(token))
            }
        } catch (e: Exception) {
            Logger.w(logTag, "connectAndRunOnce: failed to open session: ${e.message}")
            return SessionOutcome.Disconnected("open failed: ${e.message}")
        }

        // Published before the heartbeat starts, because heartbeatLoop exits at once unless this
        // field holds its own session.
        lastWebSocketSession = session
        _connectionState.value = ConnectionState.Connected(System.currentTimeMillis())
        Logger.i(logTag, "WebSocket connected to ${relayUrl()}")

        // Heartbeat in a sibling coroutine — always cancelled before close.
        val heartbeatJob = scope.launch { runHeartbeatJob(session) }

        return try {
            // The result is whatever consumeIncoming decided; an exception thrown while reading
            // becomes Disconnected instead.
            consumeIncoming(session)
        } catch (e: Exception) {
            Logger.w(logTag, "connectAndRunOnce: session crashed: ${e.message}")
            SessionOutcome.Disconnected("crash: ${e.message}")
        } finally {
            // The finally block runs on every exit, including cancellation from disconnect, so the
            // heartbeat never outlives its session.
            heartbeatJob.cancel()
            // Best-effort close on the way out; failures are ignored.
            runCatching { session.close() }
            // Cleared on every exit path, so later send* calls return false instead of writing to
            // the finished session.
            lastWebSocketSession = null
        }
    }

    /**
     * Reads frames from the session until the incoming channel closes or
     * the server sends a Close frame. Text frames go to [handleTextFrame].
     */
    private suspend fun consumeIncoming(session: WebSocketSession): SessionOutcome {
        // Iterates until the incoming channel closes; a Close frame ends the iteration early with
        // its classified outcome.
        for (frame in session.incoming) {
            when (frame) {
                is Frame.Text -> handleTextFrame(frame)
                is Frame.Close -> {
                    val reason = frame.readReason()
                    // A Close frame with no readable reason counts as 1000, which
                    // classifyCloseCode maps to Disconnected, so the loop reconnects with backoff.
                    val code = reason?.code ?: CloseReason.Codes.NORMAL.code
                    Logger.d(logTag, "consumeIncoming: server closed code=$code")
                    return classifyCloseCode(code.toInt())
                }
                else -> {
                    // Binary / Ping / Pong frames are ignored.
                }
            }
        }
        // Ktor's client session answers a Close frame itself and only ends `incoming`; the code
        // the server sent is in its closeReason.
        val closed = (session as? DefaultWebSocketSession)?.let { s ->
            withTimeoutOrNull(1_000) { runCatching { s.closeReason.await() }.getOrNull() }
        }
        if (closed != null) return classifyCloseCode(closed.code.toInt())
        // The loop ended without an explicit close frame.
        return SessionOutcome.Disconnected("incoming channel closed without Close frame")
    }

    /**
     * Routes one text frame by trying each known shape in a fixed order and returning at the first
     * match. Wrapped sms:send, schedule cancel, schedule, forwarders change and status query are
     * tried first, then known control words are dropped, and anything left is tried as a legacy
     * SmsCommand. Parse failures are swallowed at every step, so a malformed frame never ends the
     * session.
     */
    private fun handleTextFrame(frame: Frame.Text) {
        val raw = frame.readText()
        // Try the wrapped `sms:send` frame first ("type":"sms:send" + payload sub-object).
        val wrapped = runCatching { RelayJson.parser.decodeFromString(SmsSendMessage.serializer(), raw) }
            .getOrNull()
        // The type check stops frames of another kind that still happen to decode into
        // SmsSendMessage from being taken as sends.
        if (wrapped != null && wrapped.type == SmsSendMessage.TYPE) {
            Logger.d(
                logTag,
                "handleTextFrame: sms:send (v0.4.23+) requestId=${wrapped.payload.requestId} phoneNumber=${redact(wrapped.payload.phoneNumber)}",
            )
            // tryEmit drops the frame when the buffer is full.
            _incomingWrapped.tryEmit(wrapped)
            return
        }

        // `sms:schedule:cancel` frame, checked before `sms:schedule`.
        if (raw.contains("\"sms:schedule:cancel\"")) {
            // The substring test is only a cheap filter that matches the quoted value anywhere in
            // the text, so decoding still decides what the frame is.
            val cancel = runCatching {
                RelayJson.parser.decodeFromString(SmsScheduleCancelMessage.serializer(), raw)
            }.getOrNull()
            // If decoding fails, control falls through to the later checks instead of returning.
            if (cancel != null) {
                Logger.d(logTag, "handleTextFrame: sms:schedule:cancel id=${cancel.payload.id}")
                _scheduleCancels.tryEmit(cancel)
                return
            }
        }

        // `sms:schedule` frame from the dashboard.
        if (raw.contains("\"sms:schedule\"")) {
            // The match needs the closing quote right after schedule, so a cancel frame's type
            // string does not match here.
            val sched = runCatching {
                RelayJson.parser.decodeFromString(SmsScheduleMessage.serializer(), raw)
            }.getOrNull()
            if (sched != null && sched.type == SmsScheduleMessage.TYPE) {
                Logger.d(
                    logTag,
                    "handleTextFrame: sms:schedule id=${sched.payload.id} to=${redact(sched.payload.phoneNumber)} at=${sched.payload.sendAt}",
                )
                _scheduleRequests.tryEmit(sched)
                return
            }
        }

        // `forwarders:changed` control frame; no payload is parsed.
        if (raw.contains("\"forwarders:changed\"")) {
            // Only the signal is emitted; any other content in the frame is not passed on.
            Logger.d(logTag, "handleTextFrame: forwarders:changed")
            _forwardersChanged.tryEmit(Unit)
            return
        }

        // `sms:status_query` from the dashboard; answered in a launched coroutine.
        if (raw.contains("\"sms:status_query\"")) {
            val q = runCatching {
                RelayJson.parser.decodeFromString(SmsStatusQueryMessage.serializer(), raw)
            }.getOrNull()
            if (q != null && q.type == SmsStatusQueryMessage.TYPE) {
                Logger.d(logTag, "handleTextFrame: sms:status_query id=${q.payload.queryId} (${q.payload.requestIds.size} ids)")
                // Answered off the reading coroutine, so ledger lookups and the reply write do not
                // hold up frame consumption.
                scope.launch { answerStatusQuery(q.payload) }
                return
            }
        }

        // Reject control frames before the legacy parser tries to handle them.
        val frameType = runCatching {
            RelayJson.parser.parseToJsonElement(raw).jsonObject["type"]?.jsonPrimitive?.content
        }.getOrNull()
        if (frameType == "ping" || frameType == "pong" ||
            frameType == "keepalive" || frameType == "hello"
        ) {
            // Only the type field is matched, so a send whose text is one of these words still
            // reaches the legacy parser.
            Logger.d(logTag, "handleTextFrame: control frame ignored")
            return
        }

        // Only frames that passed every earlier check reach the legacy decoder.
        val parsed = runCatching {
            RelayJson.parser.decodeFromString(SmsCommand.serializer(), raw)
        }
        parsed.fold(
            onSuccess = { command ->
                if (command.type == SmsCommand.TYPE) {
                    Logger.d(logTag, "handleTextFrame: send_sms (legacy) messageId=${command.messageId} to=${redact(command.to)}")
                    // Legacy commands go to incomingMessages, kept apart from the wrapped sends on
                    // incomingWrapped.
                    _incomingMessages.tryEmit(command)
                } else {
                    Logger.d(logTag, "handleTextFrame: ignored type=${command.type}")
                }
            },
            onFailure = { err ->
                // Unknown frame shape — logged and ignored.
                Logger.d(logTag, "handleTextFrame: unrecognised frame ignored: ${err.message}")
            },
        )
    }

    /**
     * Sends a JSON `{"type":"keepalive"}` frame every
     * [HEARTBEAT_INTERVAL_MS] while [session] is the active one. Exits on
     * cancellation or when a send fails.
     */
    private suspend fun heartbeatLoop(session: WebSocketSession) {
        // lastPingAt starts when the session opens, so the first keepalive goes out about one
        // interval later.
        var lastPingAt = System.currentTimeMillis()
        // The identity test stops a heartbeat left from an older session once a newer session is
        // published or the field is cleared.
        while (scope.isActive && lastWebSocketSession === session) {
            delay(HEARTBEAT_INTERVAL_MS)
            if (lastWebSocketSession !== session) return
            // Because the delay equals the interval, elapsed is normally just over 20000 ms and
            // the check passes, giving about one keepalive every 20 s.
            if (!shouldSendHeartbeat(System.currentTimeMillis() - lastPingAt)) continue
            try {
                session.send(Frame.Text("""{"type":"keepalive"}"""))
                lastPingAt = System.currentTimeMillis()
                Logger.d(logTag, "heartbeatLoop: keepalive sent")
            } catch (e: Exception) {
                Logger.w(logTag, "heartbeatLoop: keepalive failed: ${e.message}")
                // One failed write ends only the heartbeat; ending the session is left to
                // consumeIncoming.
                return
            }
        }
    }

    // ----- network callbacks -----

    /**
     * Registers a connectivity callback that reacts to networks becoming
     * available or lost. No-op if already registered.
     */
    private fun registerNetworkCallback() {
        // Prevents double registration when connect runs again after a loop has finished.
        if (networkCallback != null) return
        // Without a ConnectivityManager no callback is held, and the loop runs without network
        // events.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return
        // Callbacks arrive on a system thread; each one only launches a coroutine in scope, so the
        // actual work runs on ioDispatcher.
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                Logger.i(logTag, "networkCallback: available network=$network")
                scope.launch { closeOnNetworkAvailable() }
            }

            override fun onLost(network: Network) {
                Logger.w(logTag, "networkCallback: lost network=$network")
                scope.launch { closeOnNetworkLost() }
            }
        }
        // Built with the builder's defaults and no added criteria.
        val request = NetworkRequest.Builder().build()
        runCatching { cm.registerNetworkCallback(request, callback) }
            .onFailure { Logger.w(logTag, "registerNetworkCallback failed: ${it.message}") }
        networkCallback = callback
    }

    /**
     * Releases the callback held by registerNetworkCallback and clears the field, so a later
     * connect registers a fresh one; it does nothing when no callback is held, and an unregister
     * error is only logged at debug level.
     */
    private fun unregisterNetworkCallback() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val cb = networkCallback ?: return
        runCatching { cm?.unregisterNetworkCallback(cb) }
            .onFailure { Logger.d(logTag, "unregisterNetworkCallback: ${it.message}") }
        networkCallback = null
    }

    // ----- internal helpers (exposed for tests) -----

    /**
     * Outcome of one [connectAndRunOnce] invocation. Used by the retry
     * loop to decide whether to back off and reconnect, reset the
     * attempt counter, or stop the loop entirely.
     */
    sealed class SessionOutcome {
        /** Normal end of a session — resets the attempt counter. */
        data object NormalExit : SessionOutcome()

        /** Network drop / server close — retry with exponential backoff. */
        data class Disconnected(val reason: String) : SessionOutcome()

        /** Server closed with a 4xxx code — stop retrying. */
        data class NonReconnectable(val reason: String) : SessionOutcome()
    }

    /**
     * Exponential backoff with ±[JITTER_FRACTION] jitter. [attempt] is the
     * *0-based* count of previous failures (so attempt 0 → 1s, attempt
     * 1 → 2s, attempt 5 → 32s → capped at 30s, attempt 10 → 30s capped).
     *
     * [random] is parameterised so tests can pin the jitter.
     */
    internal fun nextBackoffDelay(
        attempt: Int,
        random: Random = Random.Default,
    ): Long {
        // A negative attempt throws IllegalArgumentException.
        require(attempt >= 0) { "attempt must be >= 0" }
        // Cap the shift to avoid Long overflow.
        val shifted = (BASE_BACKOFF_MS shl attempt.coerceAtMost(30))
        // Example: attempt 5 shifts to 32000 ms and is capped to 30000 ms; limiting the shift to
        // 30 keeps 1000 shl 30 well inside a Long.
        val capped = shifted.coerceAtMost(MAX_BACKOFF_MS)
        // Under the 30000 ms cap the range is at most 7500, so results fall between 22500 and
        // 37500 ms, and the jittered value can exceed MAX_BACKOFF_MS.
        val jitterRange = (capped * JITTER_FRACTION).toLong()
        // With the current constants the range is at least 250 ms, so the zero branch is taken
        // only for ranges under 1 ms.
        val jitter = if (jitterRange <= 0L) 0L else {
            // Uniform: [-jitterRange, +jitterRange]
            random.nextLong(-jitterRange, jitterRange + 1L)
        }
        // Example: attempt 0 gives 1000 plus a value in [-250, 250], so a delay between 750 and
        // 1250 ms; nextLong's upper bound is exclusive, hence the +1 above.
        return capped + jitter
    }

    /**
     * Maps a relay WS close-code to a [SessionOutcome]. Pulled out so unit
     * tests can exercise the policy without opening a real socket.
     *
     * Code map:
     *   1000 / 1001 normal/going-away   → [SessionOutcome.Disconnected]
     *   4xxx custom auth                → [SessionOutcome.NonReconnectable]
     *   anything else                   → [SessionOutcome.Disconnected]
     */
    internal fun classifyCloseCode(code: Int): SessionOutcome = when {
        // CloseReason codes are Shorts, hence the toInt conversions before comparing.
        code == CloseReason.Codes.NORMAL.code.toInt() ||
            code == CloseReason.Codes.GOING_AWAY.code.toInt() ->
            SessionOutcome.Disconnected("server close code=$code")

        // The range is inclusive, so both 4000 and 4999 stop the loop.
        code in 4000..4999 ->
            SessionOutcome.NonReconnectable("server close code=$code (custom auth)")

        else ->
            SessionOutcome.Disconnected("close code=$code")
    }

    /**
     * Builds the `Authorization: Bearer <token>` header value. Pulled
     * out so tests can assert the exact wire format without spinning
     * up an HTTP transport.
     */
    internal fun buildAuthHeader(token: String): String {
        // A blank token throws; runConnectionLoop only passes non-blank tokens.
        require(token.isNotBlank()) { "token must be non-blank" }
        return "Bearer $token"
    }

    /**
     * Cancels the long-lived scope. [disconnect] instead keeps the scope
     * alive for re-connect.
     */
    internal fun shutdown() {
        // Afterwards the scope's job is cancelled, so anything later launched in it, including a
        // new connection loop from connect, is cancelled at once; runCatching swallows any error
        // from cancelling.
        runCatching { scope.cancel() }
    }

    /** Test-only access to the current session. */
    internal fun currentSessionForTest(): WebSocketSession? = lastWebSocketSession

    /**
     * Decides whether the heartbeat loop should send another keepalive
     * frame given how long it has been since the last one.
     */
    internal fun shouldSendHeartbeat(elapsedSinceLastPingMs: Long): Boolean {
        // Example: 20000 ms elapsed returns true, while 19999 returns false.
        return elapsedSinceLastPingMs >= HEARTBEAT_INTERVAL_MS
    }

    /**
     * Body of the connection job launched by [RelayClient.connect]: runs the
     * connection loop until it returns.
     */
    private suspend fun runConnectionLoopJob() {
        runConnectionLoop()
    }

    /**
     * Body of the heartbeat job launched for each WebSocket session: runs the
     * heartbeat loop on [session].
     */
    private suspend fun runHeartbeatJob(session: WebSocketSession) {
        heartbeatLoop(session)
    }

    /**
     * Called when a network becomes available: closes the current WebSocket session,
     * if any, with a normal close reason.
     */
    private suspend fun closeOnNetworkAvailable() {
        lastWebSocketSession?.close(CloseReason(CloseReason.Codes.NORMAL, "network changed"))
    }

    /**
     * Called when the network is lost: closes the current WebSocket session, if any,
     * with a normal close reason.
     */
    private suspend fun closeOnNetworkLost() {
        lastWebSocketSession?.close(CloseReason(CloseReason.Codes.NORMAL, "network lost"))
    }

    /** The relay's address: the server URL setting with the websocket scheme (https → wss). */
    private fun relayUrl(): String = deviceTokenStore.serverUrl().trimEnd('/').replaceFirst("http", "ws") + "/v1/relay"

    /**
     * Tuning values shared by the backoff and heartbeat code; all times are in milliseconds.
     */
    companion object {
        const val BASE_BACKOFF_MS = 1000L
        const val HEARTBEAT_INTERVAL_MS = 20000L
        /**
         * Applied on both sides of the capped delay, so ±25% of it.
         */
        const val JITTER_FRACTION = 0.25
        const val MAX_BACKOFF_MS = 30000L
    }
}
