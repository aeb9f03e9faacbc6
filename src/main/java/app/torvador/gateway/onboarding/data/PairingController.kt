/*
 * Redeems a pairing code with the server and, on success, saves the returned credentials, starts
 * the relay foreground service, and then triggers push-token and SIM-list resyncs. performPairing
 * writes to DeviceTokenStore before it starts the service or runs the resyncs, and it passes the
 * new device token back to OnboardingState. connectManually skips the server exchange and stores
 * only the typed URL and token.
 */
package app.torvador.gateway.onboarding.data

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.relay.push.PushBootstrap
import app.torvador.gateway.relay.push.PushWakeupEntryPoint
import app.torvador.gateway.sims.SimSyncEntryPoint
import dagger.hilt.android.EntryPointAccessors

object PairingController {

    suspend fun performPairing(
        context: Context,
        state: OnboardingState,
        sims: List<SimNaming>,
        repo: PairingRepository = PairingRepository(),
        rebind: Boolean = false,
    ): PairingResult {
        // The device name is the state's model if it is not blank, otherwise Build.MODEL,
        // otherwise the fixed fallback string.
        val result = repo.consumePairCode(
            serverUrl = state.serverUrl,
            code = state.sixDigitCode,
            deviceName = state.deviceModel.ifBlank { Build.MODEL ?: "TorvaDor Android" },
            sims = sims,
            rebind = rebind,
        )
        // Every non-success outcome is returned unchanged, so nothing is stored and no service is
        // started.
        if (result !is PairingResult.Success) return result

        val app = context.applicationContext
        // Persist the access JWT together with its absolute expiry time.
        DeviceTokenStore(app).apply {
            // Expiry becomes an absolute time: 3600 seconds with a current time of 1,000,000 ms
            // gives 4,600,000 ms, and the 1000L keeps the product in Long.
            setAuthJwt(
                jwt = result.accessToken,
                expiresAtMs = System.currentTimeMillis() + result.expiresInSeconds * 1000L,
            )
            // Per-device credential.
            setToken(result.deviceToken)
            // A blank device id or URL leaves any previously stored value untouched.
            if (result.deviceId.isNotBlank()) setDeviceId(result.deviceId)
            if (state.serverUrl.isNotBlank()) setServerUrl(state.serverUrl)
        }
        state.onDeviceTokenChange(result.deviceToken)

        ContextCompat.startForegroundService(
            app,
            Intent(app, RelayForegroundService::class.java),
        )
        // Resync the push token after pairing; failures are ignored.
        runCatching {
            EntryPointAccessors
                .fromApplication(app, PushWakeupEntryPoint::class.java)
                .pushTokenSyncer()
                .also { PushBootstrap.resyncAfterPairing(it) }
        }
        // Sync the SIM list after pairing; failures are ignored.
        runCatching {
            // This runs in its own runCatching, so a failed push resync does not skip the SIM
            // sync.
            EntryPointAccessors
                .fromApplication(app, SimSyncEntryPoint::class.java)
                .simListSyncer()
                .sync()
        }

        return result
    }

    /** The manual path: stores the typed server URL and token as pairing does, then starts the relay. */
    fun connectManually(context: Context, state: OnboardingState) {
        val app = context.applicationContext
        DeviceTokenStore(app).apply {
            if (state.serverUrl.isNotBlank()) setServerUrl(state.serverUrl)
            // A null token leaves the stored one as it is, and no expiry or device id is written
            // on this path.
            state.deviceToken?.let { setToken(it) }
        }
        ContextCompat.startForegroundService(app, Intent(app, RelayForegroundService::class.java))
    }
}
