package app.torvador.gateway.onboarding

import android.content.Context
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import app.torvador.gateway.core.E164
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.SimNaming
import app.torvador.gateway.onboarding.data.SimNamingLogic
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.sms.SimInfo

/**
 * Single in-memory state holder shared by the onboarding screens.
 * Plain mutable Compose state + helper methods.
 */
class OnboardingState(val context: Context) {

    companion object {
        private const val PREFS = "torvador_onboarding"
        private const val KEY_COMPLETE = "complete"

        /**
         * Read before an OnboardingState exists, so it takes a Context; false when the flag was
         * never written.
         */
        fun isOnboardingComplete(context: Context): Boolean =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_COMPLETE, false)

        /**
         * Private so the flag is only set through persistPairing, keeping the token write
         * alongside it.
         */
        private fun markOnboardingComplete(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_COMPLETE, true)
                .apply()
        }

        /**
         * Clears only the completion flag; a token already saved in DeviceTokenStore is left as
         * is.
         */
        fun resetOnboarding(context: Context) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_COMPLETE, false)
                .apply()
        }
    }

    // ── Server URL ──────────────────────────────────────────────────────────
    var serverUrl by mutableStateOf("https://api.relay-host.example/")
        private set

    fun onServerUrlChange(v: String) {
        serverUrl = v
    }

    // ── 6-digit pairing code ────────────────────────────────────────────────
    // Digits only, at most six.
    var sixDigitCode by mutableStateOf("")
        private set

    fun onSixDigitCodeChange(v: String) {
        // Non-digits are dropped before truncating, so "12-34 567" becomes "123456".
        sixDigitCode = v.filter { it.isDigit() }.take(6)
    }

    // ── Device name ─────────────────────────────────────────────────────────
    // Prefilled from Build.MODEL; also used to prefill the SIM names.
    var deviceModel by mutableStateOf(Build.MODEL ?: "")
        private set

    fun onDeviceModelChange(v: String) {
        deviceModel = v
    }

    // ── Re-install on update ────────────────────────────────────────────────
    var reinstallOnUpdate by mutableStateOf(false)
        private set

    fun onReinstallOnUpdateChange(v: Boolean) {
        reinstallOnUpdate = v
    }

    // ── Permissions ─────────────────────────────────────────────────────────
    var permissionsGranted by mutableStateOf(false)
        private set

    /**
     * Records whether the required permissions have been granted.
     */
    fun setGranted(granted: Boolean) {
        permissionsGranted = granted
    }

    // ── Test SMS ────────────────────────────────────────────────────────────
    // Normalized via [E164.autoCorrect] on every change.
    var testSmsPhone by mutableStateOf("")
        private set

    fun onTestSmsPhoneChange(v: String) {
        // The stored value is the corrected form, so the field can differ from what was typed.
        testSmsPhone = E164.autoCorrect(v)
    }

    var testSmsState by mutableStateOf<TestSmsState>(TestSmsState.Idle)
        private set

    fun beginTestSms() {
        testSmsState = TestSmsState.Sending
    }

    fun onTestSmsSuccess() {
        testSmsState = TestSmsState.Success
    }

    fun onTestSmsFailure(reason: String) {
        testSmsState = TestSmsState.Failed(reason)
    }

    fun resetTestSms() {
        testSmsState = TestSmsState.Idle
    }

    // ── Per-device token ────────────────────────────────────────────────────
    // Blank input clears the token; persisted into [DeviceTokenStore] by [persistPairing].
    var deviceToken by mutableStateOf<String?>(null)
        private set

    fun onDeviceTokenChange(v: String) {
        // Whitespace-only input counts as blank and yields null, so persistPairing skips storing
        // it.
        deviceToken = if (v.isBlank()) null else v
    }

    // ── Detected SIMs ───────────────────────────────────────────────────────
    var detectedSims by mutableStateOf<List<SimInfo>>(emptyList())
        private set

    // ── SIM names ───────────────────────────────────────────────────────────
    // Map of slot → user-entered display name, capped at 64 characters.
    var simNames by mutableStateOf<Map<Int, String>>(emptyMap())
        private set

    fun onSimNameChange(slot: Int, v: String) {
        // Copy-and-reassign so Compose's snapshot machinery picks up the change.
        simNames = simNames.toMutableMap().also { it[slot] = v.take(PairingRepository.MAX_SIM_NAME_LENGTH) }
    }

    /**
     * Populates [detectedSims] and seeds [simNames] with defaults via
     * [SimNamingLogic.prefill].
     */
    fun onSimsDetected(sims: List<SimInfo>) {
        detectedSims = sims
        // Replaces any names entered earlier; calling this again after editing discards those
        // edits.
        simNames = SimNamingLogic.prefill(sims, deviceModel)
    }

    /** Resolves the detected SIMs against the entered names. */
    fun simNamings(): List<SimNaming> = SimNamingLogic.resolve(detectedSims, simNames)

    // ── Completion ──────────────────────────────────────────────────────────
    var completed by mutableStateOf(false)
        private set

    /** Device id passed to [completeOnboarding]; empty until then. */
    var completedDeviceId by mutableStateOf("")
        private set

    /**
     * Persists the pairing, records the device id and marks onboarding as completed.
     */
    fun completeOnboarding(deviceId: String) {
        // Persist first so the flag and token are saved before completed flips and observers react
        // to it.
        persistPairing()
        completedDeviceId = deviceId
        completed = true
    }

    /**
     * Sets the onboarding-complete flag in the `torvador_onboarding` SharedPrefs and, if a
     * device token is present, stores it in [DeviceTokenStore].
     */
    fun persistPairing() {
        // apply() writes asynchronously; the in-memory preference value is updated immediately, so
        // isOnboardingComplete sees true right away in this process.
        markOnboardingComplete(context)
        // A null token leaves any previously stored token untouched rather than clearing it.
        deviceToken?.let { DeviceTokenStore(context).setToken(it) }
    }
}

/** One [OnboardingState] per composition, holding the application context. */
@Composable
fun rememberOnboardingState(): OnboardingState {
    val context = LocalContext.current.applicationContext
    return remember(context) { OnboardingState(context) }
}
