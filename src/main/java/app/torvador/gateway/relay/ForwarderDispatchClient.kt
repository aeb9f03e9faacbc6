package app.torvador.gateway.relay

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.torvador.gateway.core.Logger
import app.torvador.gateway.core.redact
import app.torvador.gateway.relay.api.ApiException
import app.torvador.gateway.relay.api.ForwarderDto
import app.torvador.gateway.relay.api.ForwarderListResponseDto
import app.torvador.gateway.relay.api.SimSlotRefDto
import app.torvador.gateway.relay.api.TorvaDorApiClient
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Dispatches a received SMS to the configured forwarders on the device when
 * client-side forwarding is enabled.
 *
 * The forwarder configuration is fetched from the server and evaluated
 * on-device. Email, MAX and Telegram forwarders are relayed through the server
 * API; all other channels dispatch here, see [dispatchOne] for the per-channel
 * transport.
 */
@javax.inject.Singleton
class ForwarderDispatchClient @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val deviceTokenStore: DeviceTokenStore,
    private val outgoingSmsApi: OutgoingSmsApi,
    private val messageJournal: MessageJournal,
) {
    private val logTag = "ForwarderDispatchClient"
    private var cachedForwarders: List<ForwarderDto>? = null
    private var cachedAtMillis: Long = 0L
    /** SIM slot → SIM reference and the signSimName flag from the last loaded
     *  forwarder config. Empty/false until a config has been loaded. */
    private var cachedSims: Map<Int, SimSlotRefDto> = emptyMap()
    private var cachedSignSimName: Boolean = false
    private val cacheMutex = Mutex()
    private val snapshotJson = Json { ignoreUnknownKeys = true; explicitNulls = false }
    /** Forwarding rate limit, configured from the server's forwarder config — see [ForwardRateGate]. */
    private val rateGate = ForwardRateGate()
    internal var ntfyBaseUrl = "https://ntfy.sh" // tests point it at a local receiver
    private val httpClient: HttpClient by lazy { HttpClient() }

    /**
     * Mark the cached configuration stale so the next dispatch re-fetches it
     * from the server.
     */
    suspend fun invalidateCache() {
        cacheMutex.withLock { cachedAtMillis = 0L }
    }

    /**
     * Send a test message through every enabled forwarder type this client
     * carries itself, journaling each outcome under the test label.
     *
     * @return how many forwarders were attempted (0 if none is eligible or the
     *   configuration is unknown).
     */
    suspend fun dispatchTest(): Int {
        val forwarders = loadForwarders().orEmpty()
        // SERVER_SIDE_TYPES are skipped, but the count still includes types that dispatchOne
        // leaves to the server, which return NotDispatched and are not journaled.
        val eligible = forwarders.filter { it.enabled && it.type !in SERVER_SIDE_TYPES }
        for (forwarder in eligible) {
            val result = try {
                dispatchOne(
                    forwarder = forwarder,
                    phoneNumber = appContext.getString(R.string.app_name),
                    text = appContext.getString(R.string.forwarder_test_body),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Logger.w(logTag, "dispatchTest: dispatchOne failed type=${forwarder.type}: ${e.message}")
                ChannelResult.Failed(e::class.simpleName ?: "error")
            }
            when (result) {
                is ChannelResult.Ok -> messageJournal.record(
                    maskedSender = appContext.getString(R.string.forwarder_test_label),
                    outcome = JournalOutcome.FORWARDED,
                    forwarderType = forwarder.type,
                )
                is ChannelResult.Failed -> messageJournal.record(
                    maskedSender = appContext.getString(R.string.forwarder_test_label),
                    outcome = JournalOutcome.CHANNEL_ERROR,
                    forwarderType = forwarder.type,
                    detail = result.detail,
                )
                ChannelResult.NotDispatched -> Unit
            }
        }
        // This counts attempts, not successes. Failures are journaled as CHANNEL_ERROR and are not
        // retried.
        return eligible.size
    }

    /**
     * Dispatch [text] (received from [phoneNumber]) to every enabled, matching
     * forwarder.
     *
     * @param simSlot which SIM slot received the message; null if unknown. Used
     *   to gate forwarders scoped to a specific SIM (see [forwarderAppliesToSim])
     *   and to label the forwarded text with the SIM.
     * @param deferIfUnknown true → when the forwarder configuration is unknown
     *   (no cache, no snapshot, server unreachable), park the message in a
     *   pending-forward worker that retries once a network is available.
     *   false → only report [DispatchOutcome.ConfigUnknown].
     * @return [DispatchOutcome] describing what the client did.
     */
    suspend fun dispatch(
        phoneNumber: String,
        text: String,
        simSlot: Int? = null,
        deferIfUnknown: Boolean = true,
    ): DispatchOutcome {
        if (!deviceTokenStore.clientSideForwardingEnabled()) {
            // Server-side forwarding — nothing to do here.
            return DispatchOutcome.Dispatched
        }
        val forwarders = loadForwarders()
        if (forwarders == null) {
            // No configuration and no way to fetch it — we cannot tell whether a rule would
            // match this text, so park the message durably instead of guessing.
            if (deferIfUnknown) schedulePendingDispatch(phoneNumber, text, simSlot)
            return DispatchOutcome.ConfigUnknown
        }
        if (forwarders.isEmpty()) {
            // No forwarders defined at all — nothing to do.
            return DispatchOutcome.Dispatched
        }
        // The SIM map and signing flag are read under the same lock that loadForwarders writes
        // them under, so both belong to the same load.
        val (simsBySlot, signSimName) = cacheMutex.withLock { cachedSims to cachedSignSimName }
        // A forwarder's SIM scope is compared against the SIM's deviceId for this slot. An unknown
        // slot, or a slot missing from the map, gives null.
        val simDeviceId = simSlot?.let { simsBySlot[it]?.deviceId }
        val simLabel = simLabelFor(simsBySlot, simSlot, signSimName)
        val maskedSender = redact(phoneNumber)
        // One id for the whole round, used to scope retry work to this message.
        val messageId = UUID.randomUUID().toString()
        // The rate gate is asked once per incoming message, not once per forwarder, so a single
        // wait covers all forwarders for this text.
        val delayMs = rateGate.delayForNextMs()
        if (delayMs > 0) {
            messageJournal.record(
                maskedSender = maskedSender,
                outcome = JournalOutcome.DELAYED,
                forwarderType = null,
                detail = "тариф «Старт»: ${delayMs / 1000} с",
            )
            Logger.i(logTag, "rate limit: delaying forward by ${delayMs}ms")
            // This suspends the whole dispatch, so the caller's coroutine is held for the full
            // wait before any forwarder runs.
            delay(delayMs)
        }
        var dispatchedAny = false
        for (forwarder in forwarders) {
            if (!forwarder.enabled) continue
            // Fallback forwarders are never dispatched directly. They are reached only through
            // findFallback, which skips the forwarder passed as excluded.
            if (forwarder.role == FORWARDER_ROLE_FALLBACK) continue // fallback forwarders are not dispatched directly
            if (!forwarderAppliesToSim(forwarder, simDeviceId)) continue // forwarder is scoped to a different SIM
            // Both filters use the same filterMode. The text and the sender must each pass, so in
            // block mode a match on either one drops the forwarder.
            if (!shouldForward(forwarder.filter, forwarder.filterMode, text)) continue
            // Optional second condition on the sender.
            if (!shouldForward(forwarder.senderFilter, forwarder.filterMode, phoneNumber)) continue
            // Email/MAX/Telegram relay through a server endpoint.
            when (forwarder.type) {
                "email" -> {
                    // A forwarder counts as dispatched as soon as it matches, even if sending then
                    // fails. FILTERED is recorded only when no enabled, non-fallback forwarder
                    // passed the SIM and filter checks.
                    dispatchedAny = true
                    recordForwardResult(forwardEmail(forwarder.id, phoneNumber, prefixWithSim(text, simLabel)), maskedSender, forwarder.type)
                }
                "max" -> {
                    dispatchedAny = true
                    recordForwardResult(forwardMax(forwarder.id, phoneNumber, prefixWithSim(text, simLabel)), maskedSender, forwarder.type)
                }
                "telegram", "telegram_bot" -> {
                    dispatchedAny = true
                    recordForwardResult(forwardTelegram(forwarder.id, phoneNumber, prefixWithSim(text, simLabel)), maskedSender, forwarder.type)
                }
                else -> {
                    // Other channels are carried client-side via dispatchOne. Each one that matches
                    // (the filter passed above) counts as one delivery, so report it once.
                    dispatchedAny = true
                    // A failing report must never stop the actual dispatch below from running.
                    runCatching { reportFired(forwarder.id) }.onFailure { e ->
                        Logger.w(logTag, "reportFired threw for forwarderId=${forwarder.id}: ${e.message}")
                    }
                    // Any exception from the transport becomes a Failed result, so a failure on
                    // one forwarder still lets the remaining forwarders in the loop run.
                    val result = try {
                        // The webhook branch sends simLabel as a separate field. The other
                        // branches put it in front of the text.
                        dispatchOne(forwarder, phoneNumber, text, simName = simLabel)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        Logger.w(logTag, "dispatchOne failed type=${forwarder.type}: ${e.message}")
                        ChannelResult.Failed(e::class.simpleName ?: "error")
                    }
                    when (result) {
                        is ChannelResult.Ok -> messageJournal.record(
                            maskedSender = maskedSender,
                            outcome = JournalOutcome.FORWARDED,
                            forwarderType = forwarder.type,
                        )
                        is ChannelResult.Failed -> scheduleRetry(
                            messageId = messageId,
                            forwarder = forwarder,
                            phoneNumber = phoneNumber,
                            text = text,
                            maskedSender = maskedSender,
                            simName = simLabel,
                        )
                        // Carried server-side; nothing to record here.
                        ChannelResult.NotDispatched -> Unit
                    }
                }
            }
        }
        // This is journaled once per message, not per forwarder, and only when nothing matched.
        if (!dispatchedAny) {
            messageJournal.record(
                maskedSender = maskedSender,
                outcome = JournalOutcome.FILTERED,
            )
        }
        // Dispatched means every matching forwarder was attempted. Individual channel failures are
        // recorded in the journal or retried, and are not reflected in this return value.
        return DispatchOutcome.Dispatched
    }

    /**
     * The forwarder configuration is unknown and can't be fetched right now, so
     * park the message in a [PendingForwardWorker] that runs once a network is
     * available. The raw message (text included) goes into the work data.
     */
    private fun schedulePendingDispatch(phoneNumber: String, text: String, simSlot: Int?) {
        val maskedSender = redact(phoneNumber)
        val workData = workDataOf(
            PendingForwardWorker.KEY_PHONE_NUMBER to phoneNumber,
            PendingForwardWorker.KEY_TEXT to text,
            PendingForwardWorker.KEY_MASKED_SENDER to maskedSender,
            PendingForwardWorker.KEY_SIM_SLOT to (simSlot ?: PendingForwardWorker.NO_SIM_SLOT),
        )
        val request = OneTimeWorkRequest.Builder(PendingForwardWorker::class.java)
            .setInputData(workData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, INITIAL_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
            .build()
        // A random unique name means every deferred message gets its own worker, so KEEP never
        // drops a second message that arrives while the first is still pending.
        val uniqueName = "forward-pending-${UUID.randomUUID()}"
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request)
        messageJournal.record(
            maskedSender = maskedSender,
            outcome = JournalOutcome.QUEUED_OFFLINE,
            detail = appContext.getString(R.string.journal_detail_rules_pending),
        )
        Logger.w(logTag, "schedulePendingDispatch: forwarding rules unknown (no network, no snapshot) — enqueued $uniqueName")
    }

    private fun scheduleRetry(
        messageId: String,
        forwarder: ForwarderDto,
        phoneNumber: String,
        text: String,
        maskedSender: String,
        simName: String?,
    ) {
        // The destination and botToken are copied into the work data, so the retry can run even if
        // the forwarder config changes or is not cached by then.
        val workData = workDataOf(
            ForwardRetryWorker.KEY_FORWARDER_ID to forwarder.id,
            ForwardRetryWorker.KEY_FORWARDER_TYPE to forwarder.type,
            ForwardRetryWorker.KEY_DESTINATION to forwarder.destination,
            ForwardRetryWorker.KEY_BOT_TOKEN to forwarder.botToken,
            ForwardRetryWorker.KEY_PHONE_NUMBER to phoneNumber,
            ForwardRetryWorker.KEY_TEXT to text,
            ForwardRetryWorker.KEY_MASKED_SENDER to maskedSender,
            ForwardRetryWorker.KEY_SIM_NAME to simName,
        )
        val request = OneTimeWorkRequest.Builder(ForwardRetryWorker::class.java)
            .setInputData(workData)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, INITIAL_BACKOFF_MILLIS, TimeUnit.MILLISECONDS)
            .build()
        // Scoped to the message, not just the forwarder — one channel failing
        // repeatedly must not collapse two distinct messages' retries into one.
        val uniqueName = "forward-retry-$messageId-${forwarder.id}"
        WorkManager.getInstance(appContext)
            .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request)
        Logger.i(logTag, "scheduleRetry: enqueued $uniqueName")
    }

    /**
     * This returns the first matching forwarder in server order. It returns null when no config is
     * known or when the only fallback is the excluded one.
     */
    internal suspend fun findFallback(excludeForwarderId: String?): ForwarderDto? {
        // This may re-fetch or fall back to the snapshot, and it takes cacheMutex.
        return loadForwarders()?.firstOrNull { forwarder ->
            forwarder.enabled
                && forwarder.role == FORWARDER_ROLE_FALLBACK
                && forwarder.id != excludeForwarderId
        }
    }

    /**
     * Single per-channel transport for the client-side forwarding path.
     * `telegram` relays through the server; `sms`/`ntfy`/`slack`/`webhook`/`discord`
     * dispatch here. Any other type is left to the server.
     */
    internal suspend fun dispatchOne(
        forwarder: ForwarderDto,
        phoneNumber: String,
        text: String,
        simName: String? = null,
    ): ChannelResult = when (forwarder.type) {
        "telegram" -> forwardTelegram(forwarder.id, phoneNumber, prefixWithSim(text, simName)).fold(
            onSuccess = { ChannelResult.Ok },
            onFailure = { ChannelResult.Failed(failureDetail(it)) },
        )
        "sms" -> {
            // The sender and SIM label go into the body, because the forwarded SMS otherwise
            // arrives from the device's own number.
            val smsBody = "SMS from $phoneNumber: ${prefixWithSim(text, simName)}"
            // Sent from the device SIM; on success the server is told so it can
            // count the delivery.
            val smsResult = outgoingSmsApi.sendSms(forwarder.destination, smsBody)
            Logger.i(logTag, "client-side sms forward to=${redact(forwarder.destination)} result=$smsResult")
            when (smsResult) {
                is OutgoingSmsResult.Failed -> ChannelResult.Failed(smsResult.errorName)
                is OutgoingSmsResult.Sent -> {
                    // A failed report does not turn a delivered SMS into a failure, so no retry
                    // resends the text.
                    runCatching {
                        apiClient()?.reportForwardSmsSent(forwarder.id)
                    }.onFailure { e -> Logger.w(logTag, "reportForwardSmsSent failed: ${e.message}") }
                    ChannelResult.Ok
                }
            }
        }
        "ntfy" -> sendNtfy(forwarder.destination, phoneNumber, prefixWithSim(text, simName)).httpResultToChannel()
        "slack" -> sendSlack(forwarder.destination, phoneNumber, prefixWithSim(text, simName)).httpResultToChannel()
        // Outgoing webhook — POST the message as JSON (with the SIM when known) so the
        // user's endpoint can handle it.
        "webhook" -> sendWebhook(forwarder.destination, phoneNumber, text, simName).httpResultToChannel()
        "discord" -> sendDiscord(forwarder.destination, phoneNumber, prefixWithSim(text, simName)).httpResultToChannel()
        else -> {
            Logger.d(logTag, "client-side dispatch skipped for type=${forwarder.type} (server-side only)")
            ChannelResult.NotDispatched
        }
    }

    /** Maps an HTTP status code (what [sendNtfy]/[sendSlack]/[sendDiscord]/[sendWebhook] return) to a [ChannelResult]. */
    private fun Int.httpResultToChannel(): ChannelResult =
        if (this in 200..299) ChannelResult.Ok else ChannelResult.Failed("HTTP $this")

    // ntfy.sh public server: POST the message to the user-chosen <topic> as the
    // notification body; keep the sender in the Title. No auth — the topic is the secret.
    private suspend fun sendNtfy(topic: String, phoneNumber: String, text: String): Int {
        // The topic is inserted into the path as-is, so a topic containing "/" or "?" changes the
        // URL.
        val response = httpClient.post("$ntfyBaseUrl/$topic") {
            header("Title", "SMS from $phoneNumber")
            setBody(text)
        }
        Logger.i(logTag, "client-side ntfy dispatch topic=${redact(topic)} status=${response.status.value}")
        return response.status.value
    }

    // Generic outgoing webhook (any service): POST a JSON body {sender,text[,sim]}.
    // Not a chat webhook (see sendSlack/sendDiscord), so no wrapping text — the receiver
    // gets structured fields.
    private suspend fun sendWebhook(url: String, phoneNumber: String, text: String, simName: String?): Int {
        // Only the host is logged, because the full webhook URL may contain a token. An unparsable
        // URL is logged as "?" while the request still goes to the raw string.
        val host = runCatching { URI(url).host }.getOrNull() ?: "?"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("sender", phoneNumber)
                put("text", text)
                // The sim key is left out, not sent as null or empty, when there is no label.
                if (!simName.isNullOrBlank()) put("sim", simName)
            }.toString())
        }
        Logger.i(logTag, "client-side webhook dispatch host=$host status=${response.status.value}")
        return response.status.value
    }

    // Slack incoming-webhook: {"text":"SMS from <phone>: <text>"} as JSON.
    private suspend fun sendSlack(url: String, phoneNumber: String, text: String): Int {
        val host = runCatching { URI(url).host }.getOrNull() ?: "?"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("text", "SMS from $phoneNumber: $text")
            }.toString())
        }
        Logger.i(logTag, "client-side slack dispatch host=$host status=${response.status.value}")
        return response.status.value
    }

    // Discord incoming-webhook: {"content":"SMS from <phone>: <text>"} as JSON.
    private suspend fun sendDiscord(url: String, phoneNumber: String, text: String): Int {
        val host = runCatching { URI(url).host }.getOrNull() ?: "?"
        val response = httpClient.post(url) {
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                put("content", "SMS from $phoneNumber: $text")
            }.toString())
        }
        Logger.i(logTag, "client-side discord dispatch host=$host status=${response.status.value}")
        return response.status.value
    }

    /** Paired-JWT API client, or null if there's no server URL yet (not paired). */
    private suspend fun apiClient(): TorvaDorApiClient? {
        val serverUrl = deviceTokenStore.serverUrl()
        // An empty or blank URL means the device is not paired. Every server-relayed call then
        // fails with "not paired" or is skipped.
        if (serverUrl.isBlank()) return null
        // Refresh the JWT first if needed so the server-relayed calls don't fail on an
        // expired token.
        JwtRefresher(deviceTokenStore).ensureValid()
        return TorvaDorApiClient(serverUrl, deviceTokenStore.authJwt())
    }

    private suspend fun loadForwarders(): List<ForwarderDto>? = cacheMutex.withLock {
        val now = System.currentTimeMillis()
        val existing = cachedForwarders
        // Entries younger than five minutes are returned without any network call, so config
        // changes on the server appear here up to five minutes late unless invalidateCache has
        // run. For example, a config loaded at 12:00:00 is reused through 12:04:59 and re-fetched
        // from 12:05:00.
        if (existing != null && now - cachedAtMillis < CACHE_TTL_MILLIS) return@withLock existing
        val response = apiClient()?.getForwarders()?.getOrNull()
        val items = response?.items
        // A response with null items counts as a failed refresh, not as an empty list. Only an
        // empty items list means "no forwarders" and lets dispatch report Dispatched.
        val fetched = if (response != null && items != null) {
            // Keep the rate limit in sync with every successful fetch, then persist the whole
            // response so a later failed fetch can fall back to it instead of treating the
            // forwarding rules as unknown.
            rateGate.configure(response.forwardRateSeconds, response.forwardRateBurst)
            cachedForwarders = items
            cachedSims = response.sims.associateBy { it.slot }
            cachedSignSimName = response.signSimName
            cachedAtMillis = now
            persistSnapshot(response)
            items
        } else {
            Logger.w(logTag, "loadForwarders: refresh failed, using stale in-memory cache / durable snapshot")
            // Fall back to the stale in-memory copy — or, if there isn't one yet
            // (e.g. a fresh process), the durable snapshot of the last known
            // forwarding configuration.
            if (existing != null) existing else loadSnapshot()?.also { snapshot ->
                rateGate.configure(snapshot.forwardRateSeconds, snapshot.forwardRateBurst)
                cachedForwarders = snapshot.items
                // Only take the SIM/signing fields from the snapshot if they
                // haven't been populated in memory already.
                if (cachedSims.isEmpty()) {
                    cachedSims = snapshot.sims.associateBy { it.slot }
                    cachedSignSimName = snapshot.signSimName
                }
            }?.items
        }
        fetched
    }

    /** Best-effort: a persistence failure never breaks the dispatch path —
     *  this is only a secondary copy of data already held in memory. */
    private fun persistSnapshot(response: ForwarderListResponseDto) {
        runCatching {
            deviceTokenStore.setForwarderConfigSnapshot(snapshotJson.encodeToString(ForwarderListResponseDto.serializer(), response))
        }.onFailure { e -> Logger.w(logTag, "persistSnapshot failed: ${e.message}") }
    }

    private fun loadSnapshot(): ForwarderListResponseDto? {
        val raw = deviceTokenStore.forwarderConfigSnapshot() ?: return null
        return runCatching { snapshotJson.decodeFromString(ForwarderListResponseDto.serializer(), raw) }
            .getOrElse { e ->
                Logger.w(logTag, "loadSnapshot: ignoring unreadable snapshot: ${e.message}")
                null
            }
    }

    private suspend fun forwardEmail(forwarderId: String, phoneNumber: String, text: String): Result<Int> {
        val api = apiClient() ?: return Result.failure(IllegalStateException("not paired"))
        val result = api.forwardEmail(forwarderId, phoneNumber, text)
        result.exceptionOrNull()?.let {
            Logger.w(logTag, "forwardEmail failed forwarderId=$forwarderId: ${it.message}")
        }
        return result
    }

    private suspend fun forwardMax(forwarderId: String, phoneNumber: String, text: String): Result<Int> {
        val api = apiClient() ?: return Result.failure(IllegalStateException("not paired"))
        val result = api.forwardMax(forwarderId, phoneNumber, text)
        result.exceptionOrNull()?.let {
            Logger.w(logTag, "forwardMax failed forwarderId=$forwarderId: ${it.message}")
        }
        return result
    }

    private suspend fun forwardTelegram(forwarderId: String, phoneNumber: String, text: String): Result<Int> {
        val api = apiClient() ?: return Result.failure(IllegalStateException("not paired"))
        val result = api.forwardTelegram(forwarderId, phoneNumber, text)
        result.exceptionOrNull()?.let {
            Logger.w(logTag, "forwardTelegram failed forwarderId=$forwarderId: ${it.message}")
        }
        return result
    }

    private suspend fun reportFired(forwarderId: String) {
        val api = apiClient() ?: return
        val result = api.reportForwarderFired(forwarderId)
        result.exceptionOrNull()?.let {
            Logger.w(logTag, "reportFired failed forwarderId=$forwarderId: ${it.message}")
        }
    }

    /**
     * Shared outcome→journal mapping for the server-relayed channels
     * (Telegram/email/MAX) — all three return a [Result]<Int>, and a 202 means
     * the server deferred the send, which is journaled as delayed.
     */
    private fun recordForwardResult(result: Result<Int>, maskedSender: String, type: String?) {
        result
            .onSuccess { status ->
                val outcome = if (status == HTTP_DEFERRED) JournalOutcome.DELAYED else JournalOutcome.FORWARDED
                messageJournal.record(maskedSender = maskedSender, outcome = outcome, forwarderType = type)
            }
            .onFailure { messageJournal.record(maskedSender = maskedSender, outcome = JournalOutcome.CHANNEL_ERROR, forwarderType = type, detail = failureDetail(it)) }
    }

    /** Detail for a server-relay failure: the HTTP status when known, else the exception type. */
    private fun failureDetail(e: Throwable): String =
        (e as? ApiException)?.let { "HTTP ${it.statusCode}" } ?: (e::class.simpleName ?: "error")

    companion object {
        /** How long the client trusts its cached forwarder config before re-fetching. */
        private const val CACHE_TTL_MILLIS = 5 * 60_000L
        /** Server HTTP status meaning "accepted for deferred delivery". */
        private const val HTTP_DEFERRED = HttpURLConnection.HTTP_ACCEPTED
        const val FORWARDER_ROLE_FALLBACK = "fallback"
        const val INITIAL_BACKOFF_MILLIS = 30_000L
        private const val LOG_TAG = "ForwarderDispatchClient"

        /**
         * Applies a forwarder's regex [filter] to [value]. A blank filter or an
         * invalid regex lets the message through; in "block" mode a match blocks it,
         * otherwise only a match lets it through.
         */
        internal fun shouldForward(filter: String?, filterMode: String, value: String): Boolean {
            if (filter.isNullOrBlank()) return true
            // The regex is compiled on every call, so a pattern that cannot compile is logged and
            // lets the message through each time.
            return runCatching { Regex(filter).containsMatchIn(value) }.fold(
                onSuccess = { matched -> if (filterMode == "block") !matched else matched },
                onFailure = { e ->
                    Logger.w(LOG_TAG, "invalid forwarder filter regex (${filter.length} chars): ${e.message}")
                    true
                },
            )
        }
    }
}
