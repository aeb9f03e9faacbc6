package app.torvador.gateway.onboarding

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import app.torvador.gateway.locale.LocaleContextWrapper
import app.torvador.gateway.ui.theme.TorvaDorTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class OnboardingActivity : ComponentActivity() {

    /**
     * Wraps the base context before it is attached so every resource lookup in this activity,
     * including the Compose tree, resolves with the locale chosen by LocaleContextWrapper.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TorvaDorTheme {
                // Fills the whole window with the theme background so onboarding screens draw on a
                // consistent surface.
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background,
                ) {
                    OnboardingRoot()
                }
            }
        }
    }
}
