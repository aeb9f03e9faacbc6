package app.torvador.gateway.relay

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.edition.InboundSms
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

/**
 * Owns the 60-second self-check loop that keeps [GatewayHealthStore] current. Each snapshot is
 * computed synchronously from local state, with no network call.
 */
@Singleton
class GatewayHealthMonitor @Inject constructor(
    @ApplicationContext private val context: Context,
    private val relayClient: RelayClient,
    private val incomingSmsForwarder: IncomingSmsForwarder,
    private val deviceTokenStore: DeviceTokenStore,
    private val smsSubscriptionProbe: SmsSubscriptionProbe,
    private val store: GatewayHealthStore,
    private val powerRestrictionProbe: PowerRestrictionProbe,
    private val powerRestrictionNotifier: PowerRestrictionNotifier,
) {
    /**
     * SupervisorJob keeps a failure in one child coroutine from cancelling the other, so the timer
     * loop and the connection-state collector fail independently.
     */
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Only start() and stop() write this field; it is not volatile, so the two are expected to be
     * called from the same thread.
     */
    private var job: Job? = null

    /** Wall time ([System.currentTimeMillis]) of the most recent moment the relay read CONNECTED. */
    @Volatile
    private var lastConnectedAtMs: Long = 0L

    /** Starts the 60-second self-check loop. No-op and harmless if already running. */
    fun start(onTick: (GatewayHealth) -> Unit = {}) {
        // Checks isActive rather than null so a job that finished or was cancelled can be replaced
        // by a fresh start().
        if (job?.isActive == true) {
            Logger.d(LOG_TAG, "start(): already running — no-op")
            return
        }
        job = scope.launch {
            // The timer runs as a child so the outer coroutine can go on to collect connection
            // state; cancelling the outer job cancels both.
            launch {
                // Build a fresh [GatewayHealth] and hand it to [onTick] every [INTERVAL_MS].
                while (isActive) {
                    val health = runSelfCheck()
                    // A throwing callback is logged and swallowed so one bad tick never ends the
                    // loop.
                    runCatching { onTick(health) }
                        .onFailure { Logger.w(LOG_TAG, "onTick failed: ${it.message}") }
                    // The delay comes after the check, so the first snapshot is produced
                    // immediately on start.
                    delay(INTERVAL_MS)
                }
            }
            // Refresh health immediately whenever the relay connection state changes,
            // instead of waiting for the next timer tick.
            var wasConnected = false
            relayClient.connectionState.collectLatest { state ->
                // The relay read CONNECTED up to this change, so a drop starts the grace window
                // now and not at the last periodic check.
                if (wasConnected) lastConnectedAtMs = System.currentTimeMillis()
                wasConnected = state is RelayClient.ConnectionState.Connected
                val health = runSelfCheck()
                runCatching { onTick(health) }
                    .onFailure { Logger.w(LOG_TAG, "onTick failed: ${it.message}") }
                // collectLatest cancels this delay if the state changes again, so only the most
                // recent disconnect schedules the follow-up check.
                if (state !is RelayClient.ConnectionState.Connected) {
                    // While the socket is down, wake a touch past RED_GRACE_MS so the
                    // grace window has expired and the status can change at the right moment.
                    delay(RED_GRACE_MS + 1_000L)
                    // With a 30,000 ms grace, this runs 31,000 ms after the drop, when
                    // resolveRelayConnected can first return false.
                    val red = runSelfCheck()
                    runCatching { onTick(red) }
                        .onFailure { Logger.w(LOG_TAG, "onTick failed: ${it.message}") }
                }
            }
        }
        Logger.i(LOG_TAG, "start(): self-check loop started (${INTERVAL_MS}ms)")
    }

    /** Stops the self-check loop. */
    fun stop() {
        // Cancelling the parent also cancels the timer child and the collector; scope itself stays
        // usable for a later start().
        job?.cancel()
        job = null
        Logger.d(LOG_TAG, "stop(): self-check loop stopped")
    }

    /**
     * Computes one health snapshot right now, writes it to [GatewayHealthStore] and returns it.
     * Synchronous.
     */
    fun runSelfCheck(): GatewayHealth {
        val nowMs = System.currentTimeMillis()
        // Recorded before computing, so the stored timestamp marks when the check began even if a
        // probe throws.
        deviceTokenStore.setLastSelfCheckAt(nowMs)

        val rawConnected =
            relayClient.connectionState.value is RelayClient.ConnectionState.Connected
        // lastConnectedAtMs updates from the RAW connection truth (not the grace-resolved
        // value), so a healthy socket dropping out starts the grace window at ITS moment — the
        // resolved value then stays true for RED_GRACE_MS before the health status can turn.
        if (rawConnected) lastConnectedAtMs = nowMs
        // Read once so the permission check and the reducer see the same answer.
        val inboundSupported = InboundSms.isSupported(context)
        val health = computeHealth(
            relayConnected = resolveRelayConnected(rawConnected, lastConnectedAtMs, nowMs),
            receiverRegistered = incomingSmsForwarder.isRegistered(),
            activeSimCount = smsSubscriptionProbe.activeSimCount(),
            // RECEIVE_SMS only counts as granted where inbound SMS is supported at all.
            receiveSmsGranted = (inboundSupported &&
                hasPermission(Manifest.permission.RECEIVE_SMS)),
            phoneStateGranted = smsSubscriptionProbe.hasReadPhoneState(),
            notificationsGranted = notificationsGranted(),
            lastSelfCheckAtMs = nowMs,
            lastMessagePassedAtMs = deviceTokenStore.lastMessageAt(),
            inboundSupported = inboundSupported,
        )
        // The store is updated before the notifier runs, so a notifier failure cannot leave a
        // stale snapshot.
        store.update(health)
        // The power-restriction notification rides on the same self-check cadence. runCatching so
        // a misbehaving vendor API never breaks the self-check.
        runCatching {
            powerRestrictionNotifier.onSelfCheck(
                restricted = powerRestrictionProbe.isRestricted(),
                vendorTag = powerRestrictionProbe.vendorTag(),
            )
        }.onFailure { Logger.w(LOG_TAG, "power restriction check failed: ${it.message}") }
        return health
    }

    /**
     * Any result other than PERMISSION_GRANTED, including a denied or unknown permission, counts
     * as not granted.
     */
    private fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    /** `POST_NOTIFICATIONS` runtime-granted on API 33+; always on below. */
    private fun notificationsGranted(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            hasPermission(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            // Below API 33 the permission is granted at install time, so there is nothing to ask
            // for.
            true
        }

    companion object {
        private const val LOG_TAG = "GatewayHealthMonitor"

        /** Periodic self-check cadence. */
        const val INTERVAL_MS = 60_000L

        /** How long after a connection drop the relay still counts as connected. */
        const val RED_GRACE_MS = 30_000L

        /**
         * The relay-connection input the health snapshot actually uses: the raw CONNECTED signal,
         * masked only inside the grace window after the last moment it was connected.
         */
        internal fun resolveRelayConnected(
            rawConnected: Boolean,
            lastConnectedAtMs: Long,
            nowMs: Long,
        ): Boolean =
            rawConnected || (lastConnectedAtMs > 0L && nowMs - lastConnectedAtMs < RED_GRACE_MS)

        /**
         * The pure health reducer.
         *
         * - [GatewayStatus.WORKING]: relay connected AND, where inbound SMS is supported, the
         *   receiver registered with RECEIVE_SMS granted AND at least one active SIM.
         * - [GatewayStatus.LIMITED]: otherwise.
         *
         * RECEIVE_SMS is only listed among the permissions when inbound SMS is supported.
         */
        internal fun computeHealth(
            relayConnected: Boolean,
            receiverRegistered: Boolean,
            activeSimCount: Int,
            receiveSmsGranted: Boolean,
            phoneStateGranted: Boolean,
            notificationsGranted: Boolean,
            lastSelfCheckAtMs: Long,
            lastMessagePassedAtMs: Long,
            inboundSupported: Boolean = true,
        ): GatewayHealth {
            // When inbound SMS is unsupported, the receiver and RECEIVE_SMS do not affect status.
            val inboundOperational = !inboundSupported || (receiverRegistered && receiveSmsGranted)
            // A negative or zero SIM count is always LIMITED.
            val workingConnection = relayConnected && inboundOperational && activeSimCount >= 1
            val status = if (workingConnection) GatewayStatus.WORKING else GatewayStatus.LIMITED

            // Order is fixed: RECEIVE_SMS (only if supported), READ_PHONE_STATE,
            // POST_NOTIFICATIONS.
            val permissions = buildList {
                if (inboundSupported) {
                    add(PermissionState(GatewayHealth.PERM_RECEIVE_SMS, receiveSmsGranted))
                }
                add(PermissionState(GatewayHealth.PERM_READ_PHONE_STATE, phoneStateGranted))
                add(
                    PermissionState(
                        GatewayHealth.PERM_POST_NOTIFICATIONS,
                        notificationsGranted,
                    ),
                )
            }

            return GatewayHealth(
                status = status,
                relayConnected = relayConnected,
                smsReceiverRegistered = receiverRegistered,
                activeSimCount = activeSimCount,
                permissions = permissions,
                lastSelfCheckAtMs = lastSelfCheckAtMs,
                lastMessagePassedAtMs = lastMessagePassedAtMs,
                inboundSupported = inboundSupported,
            )
        }
    }
}
