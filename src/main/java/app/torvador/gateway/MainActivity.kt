/*
 * Decides at startup whether to show onboarding or the main shell, and also exchanges a device
 * token for a short-lived access token and offers a pending update through a snackbar. RootGate
 * reads the onboarding flag and stored token once in a launched effect. It keeps a splash up until
 * that check finishes, then shows AppShell and starts the relay foreground service when the
 * gateway is enabled. The token exchange stores the access token with an absolute expiry in
 * DeviceTokenStore. The snackbar waits on a boolean state and runs the install callback only when
 * its action is tapped.
 */
package app.torvador.gateway

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import app.torvador.gateway.locale.LocaleContextWrapper
import app.torvador.gateway.onboarding.OnboardingActivity
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.shell.AppShell
import app.torvador.gateway.ui.theme.TorvaDorTheme
import app.torvador.gateway.update.AppUpdateController
import dagger.hilt.android.AndroidEntryPoint
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val updateController = AppUpdateController()
    private val updateReadyToInstall = mutableStateOf(false)

    /**
     * Wraps the base context before the activity uses it, so resources resolve in the app-chosen
     * locale rather than the system one.
     */
    override fun attachBaseContext(newBase: android.content.Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The callback only flips state; the snackbar below observes it, so an update finishing
        // before setContent still shows once the UI composes.
        updateController.checkForUpdate(this) {
            updateReadyToInstall.value = true
        }

        WindowCompat.setDecorFitsSystemWindows(window, true)
        // Applied after setDecorFitsSystemWindows, so edge-to-edge settings win; the Scaffold
        // padding then keeps content clear of system bars.
        enableEdgeToEdge()

        setContent {
            TorvaDorTheme {
                val snackbarHostState = remember { SnackbarHostState() }

                UpdateReadySnackbar(
                    updateReady = updateReadyToInstall,
                    hostState = snackbarHostState,
                    onInstall = { updateController.completeUpdate() },
                )

                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                ) { padding ->
                    RootGate(
                        onStartOnboarding = {
                            startActivity(Intent(this, OnboardingActivity::class.java))
                        },
                        modifier = Modifier.padding(padding),
                    )
                }
            }
        }
    }

    /**
     * Releases the update controller before the activity goes away, so its listener does not
     * outlive this activity.
     */
    override fun onDestroy() {
        updateController.release()
        super.onDestroy()
    }
}

@Composable
private fun RootGate(
    onStartOnboarding: () -> Unit,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    var firstLaunchChecked by remember { mutableStateOf(false) }
    // Its initial value is never seen: the splash condition tests firstLaunchChecked first, and
    // the effect overwrites this before setting that flag.
    var onboardingComplete by remember { mutableStateOf(true) }
    // While set, AppShell shows even if onboarding is not complete.
    var showShellWhileIncomplete by remember { mutableStateOf(false) }

    // Keyed on Unit, so it runs once per entry into composition; the state writes below recompose
    // RootGate without restarting it.
    LaunchedEffect(Unit) {
        val appContext = context.applicationContext
        val tokenStore = DeviceTokenStore(appContext)
        val hasActivationToken = !tokenStore.token().isNullOrBlank()

        // Both are required. For example, a completed onboarding flag with a blank stored token
        // still counts as incomplete and re-enters onboarding.
        onboardingComplete =
            OnboardingState.isOnboardingComplete(context) && hasActivationToken
        // Set after onboardingComplete so the gate never leaves the splash while reading the
        // default value.
        firstLaunchChecked = true

        if (!onboardingComplete) {
            onStartOnboarding()
        } else {
            // The service is only started when the gateway-enabled flag is set; otherwise AppShell
            // shows without a running relay.
            if (tokenStore.gatewayEnabled()) {
                ContextCompat.startForegroundService(
                    appContext,
                    Intent(appContext, RelayForegroundService::class.java),
                )
            }
            // A short-lived access token for the screens' cloud calls.
            val deviceToken = tokenStore.token()
            if (deviceToken != null && !tokenStore.isAuthJwtValid()) fetchAndStoreAuthJwt(tokenStore, deviceToken)
        }
    }

    // Before the check, the splash shows. If the check finds onboarding incomplete, the splash
    // remains unless showShellWhileIncomplete is set, which lets AppShell render anyway.
    if (!firstLaunchChecked || (!onboardingComplete && !showShellWhileIncomplete)) {
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.app_name),
                style = MaterialTheme.typography.headlineMedium,
            )
        }
    } else {
        AppShell(
            onOpenOnboarding = onStartOnboarding,
            modifier = modifier,
        )
    }
}

/**
 * Exchanges the raw machine `deviceToken` for a short-lived `auth_jwt`
 * (`POST /v1/auth/device-token`) and stores it in [DeviceTokenStore].
 *
 * Network: plain `java.net.HttpURLConnection`, run on [Dispatchers.IO].
 *
 * Failure (offline, API error, malformed response) is logged and reported
 * as `false`; nothing else is rolled back.
 */
private suspend fun fetchAndStoreAuthJwt(tokenStore: DeviceTokenStore, deviceToken: String): Boolean =
    withContext(Dispatchers.IO) {
        // trimEnd('/') removes any trailing slash so the base and path join with exactly one
        // slash.
        // A server URL typed without its scheme is a failure like any other, not a crash.
        val url = runCatching { URL("${tokenStore.serverUrl().trimEnd('/')}/v1/auth/device-token") }
            .getOrElse { return@withContext false }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            doInput = true
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }

        try {
            val body = JSONObject().apply { put("deviceToken", deviceToken) }.toString()
            // Writing and closing the body sends the request; `use` closes the stream even if the
            // write throws.
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

            // Reading responseCode waits for the reply. Only 200 is accepted, so a 201 or 204 is
            // treated as failure.
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) {
                // The error body is read on a best-effort basis; runCatching stops a failed read
                // from replacing the HTTP-code warning with an exception.
                val errorBody = runCatching {
                    connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                }.getOrNull()
                Timber.tag("MainActivity")
                    .w("/v1/auth/device-token returned HTTP $code; body=${errorBody.orEmpty()}")
                return@withContext false
            }

            val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(responseText)
            // Endpoint returns `accessToken`/`expiresIn`/`scope`;
            // `expires_in` is read as a fallback when `expiresIn` is absent or not positive.
            val accessToken = json.optString("accessToken", "")
            // If expiresIn is 0 and expires_in is 3600, the result is 3600. If both are missing,
            // it is 0 and the check below rejects the response.
            val expiresInSeconds = json.optLong("expiresIn", 0L).takeIf { it > 0 }
                ?: json.optLong("expires_in", 0L)

            if (accessToken.isBlank() || expiresInSeconds <= 0L) {
                Timber.tag("MainActivity")
                    .w("/v1/auth/device-token response missing accessToken/expiresIn: $responseText")
                return@withContext false
            }

            // Converts relative seconds to an absolute time, e.g. expiresIn 900 gives now + 900000
            // ms.
            val expiresAtEpochMillis = System.currentTimeMillis() + expiresInSeconds * 1000L
            tokenStore.setAuthJwt(accessToken, expiresAtEpochMillis)
            Timber.tag("MainActivity")
                .i("auth_jwt acquired (accessToken len=${accessToken.length}, expires in ${expiresInSeconds}s); scope=${json.optString("scope", "?")}")
            true
        } catch (e: Exception) {
            // Covers I/O errors and malformed JSON alike; the caller only sees false.
            Timber.tag("MainActivity").w(e, "/v1/auth/device-token failed: ${e.message}")
            false
        } finally {
            // Runs on every path, including the early returns inside the try.
            connection.disconnect()
        }
    }

@Composable
private fun UpdateReadySnackbar(
    updateReady: State<Boolean>,
    hostState: SnackbarHostState,
    onInstall: () -> Unit,
) {
    val ready by updateReady
    // Keyed on ready, so it restarts when the flag flips. If ready turns false while shown,
    // cancelling showSnackbar dismisses it.
    LaunchedEffect(ready) {
        if (!ready) return@LaunchedEffect
        val res = hostState.showSnackbar(
            message = "Готово обновление TorvaDor",
            actionLabel = "Установить",
            withDismissAction = false,
            duration = SnackbarDuration.Indefinite,
        )
        // Indefinite duration without a dismiss action means the call ends only on the action or
        // on cancellation.
        if (res == SnackbarResult.ActionPerformed) onInstall()
    }
}
