package app.torvador.gateway.sims

import app.torvador.gateway.core.Logger
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.JwtRefresher
import app.torvador.gateway.relay.api.SimNamingDto
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.sms.SimInfo
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends the phone's visible [SimInfo] set to the server, with a default
 * label per slot. The last delivered set is remembered as a signature so
 * an unchanged set is not uploaded again.
 */
@Singleton
class SimListSyncer @Inject constructor(
    private val deviceTokenStore: DeviceTokenStore,
    private val multiSimSelector: MultiSimSelector,
) {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val syncMutex = Mutex()

    /**
     * Reads the active SIMs and pushes them to the server. The mutex
     * serializes concurrent triggers; an unpaired device, fewer than two
     * SIMs or an unchanged SIM set is a no-op rather than an error.
     */
    fun sync() {
        scope.launch {
            syncMutex.withLock {
                runCatching { doSync() }
                    .onFailure {
                        Logger.w(LOG_TAG, "sim sync failed: ${it.message}")
                    }
            }
        }
    }

    private suspend fun doSync() {
        val token = deviceTokenStore.token()
        if (token.isNullOrBlank()) {
            Logger.d(LOG_TAG, "device not paired yet — deferring sim sync")
            return
        }

        val sims = multiSimSelector.listActiveSims()
        if (sims.size < 2) {
            Logger.d(LOG_TAG, "less than two SIMs visible (${sims.size}) — nothing to sync")
            return
        }

        val payload = sims.sortedBy { it.slotIndex }.map { sim ->
            SimNamingDto(
                slot = sim.slotIndex,
                name = defaultLabel(sim),
            )
        }

        // Slot:name pairs in slot order; an identical set was already delivered.
        val signature = payload.joinToString("|") { "${it.slot}:${it.name}" }
        if (signature == deviceTokenStore.syncedSimsSignature()) {
            Logger.d(LOG_TAG, "sim set unchanged — nothing to sync")
            return
        }

        // Re-provision before syncing the SIM list if the device JWT is stale.
        JwtRefresher(deviceTokenStore).ensureValid()
        val api = TorvaDorApiClient(
            serverUrl = deviceTokenStore.serverUrl(),
            authJwt = deviceTokenStore.authJwt(),
        )
        api.syncSims(payload)
            .onSuccess { response ->
                deviceTokenStore.setSyncedSimsSignature(signature)
                Logger.i(LOG_TAG, "sim list delivered: created=${response.created} inactive=${response.inactive}")
            }
            .onFailure {
                Logger.w(LOG_TAG, "sim list delivery failed: ${it.message} — will retry on next process start")
            }
    }

    // Default label = carrier or displayName, then a slot-based fallback.
    private fun defaultLabel(sim: SimInfo): String =
        sim.carrierName.ifBlank { sim.displayName }.ifBlank { "SIM ${sim.slotIndex + 1}" }

    companion object {
        private const val LOG_TAG = "SimListSyncer"
    }
}
