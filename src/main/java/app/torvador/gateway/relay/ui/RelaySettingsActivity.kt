/*
 * Hosts the relay settings screen in Compose under the light brand theme and wires its back action
 * to restart onboarding. onCreate builds a state holder, a remembered back lambda and the screen,
 * and passes the Scaffold's inner padding down to the screen.
 */
package app.torvador.gateway.relay.ui

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class RelaySettingsActivity : Hilt_RelaySettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            RelayBrandTheme(darkTheme = false) {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    val holder = rememberRelaySettingsStateHolder(applicationContext)
                    // Restart onboarding in a fresh task and close this screen.
                    val goBack = remember(this@RelaySettingsActivity) {
                        {
                            // The onboarding class is named by string, so it must exist under this
                            // package name at run time, or startActivity throws
                            // ActivityNotFoundException.
                            val intent = Intent().apply {
                                setClassName(
                                    packageName,
                                    "app.torvador.gateway.onboarding.OnboardingActivity",
                                )
                                // NEW_TASK with CLEAR_TASK empties the target task before
                                // onboarding starts, leaving onboarding as the root with no
                                // earlier screen to go back to.
                                addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK or
                                        Intent.FLAG_ACTIVITY_CLEAR_TASK,
                                )
                            }
                            startActivity(intent)
                            finish()
                        }
                    }
                    RelaySettingsScreen(
                        modifier = Modifier.padding(innerPadding),
                        holder = holder,
                        onBack = goBack,
                    )
                }
            }
        }
    }
}
