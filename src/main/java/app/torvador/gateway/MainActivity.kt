package app.torvador.gateway

import android.content.Intent
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.core.view.WindowCompat
import app.torvador.gateway.locale.LocaleContextWrapper
import app.torvador.gateway.onboarding.OnboardingActivity
import app.torvador.gateway.ui.theme.TorvaDorTheme
import app.torvador.gateway.update.AppUpdateController
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class MainActivity : ComponentActivity() {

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
        updateController.checkForUpdate(applicationContext) {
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
                    readyToInstall = updateReadyToInstall,
                    snackbarHostState = snackbarHostState,
                    onCompleteUpdate = { updateController.completeUpdate() },
                )

                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    snackbarHost = { SnackbarHost(snackbarHostState) },
                ) { padding ->
                    RootGate(
                        onOpenFullOnboarding = {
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
