package app.torvador.gateway.relay.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import app.torvador.gateway.relay.update.OtaUpdateChecker

/**
 * Runs the OTA update check, stores its result and clears the checking flag.
 */
internal suspend fun checkForUpdate(
    context: Context,
    serverUrl: String,
    state: MutableState<OtaUpdateChecker.Result>,
    checking: MutableState<Boolean>,
) {
    state.value = OtaUpdateChecker.check(context, serverUrl)
    // The flag is cleared only after check returns; if check throws, checking stays true.
    checking.value = false
}
