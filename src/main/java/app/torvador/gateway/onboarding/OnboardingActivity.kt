/*
 * Runs first-time setup as a Compose navigation graph inside the app theme, with the base context
 * swapped through LocaleContextWrapper. One OnboardingState is shared by every screen, and screens
 * move on only through the callbacks passed here. Two paths, pair code with optional SIM naming or
 * manual connect then setup, both reach permissions, then background work, test SMS and success.
 * Back pops one entry or finishes the activity, except on success, which opens MainActivity.
 */
package app.torvador.gateway.onboarding

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.torvador.gateway.locale.LocaleContextWrapper
import app.torvador.gateway.onboarding.screens.BackgroundWorkScreen
import app.torvador.gateway.onboarding.screens.ConnectAccountScreen
import app.torvador.gateway.onboarding.screens.NameSimsScreen
import app.torvador.gateway.onboarding.screens.PairCodeScreen
import app.torvador.gateway.onboarding.screens.PermissionsScreen
import app.torvador.gateway.onboarding.screens.SetupDeviceScreen
import app.torvador.gateway.onboarding.screens.SuccessScreen
import app.torvador.gateway.onboarding.screens.TestSmsScreen
import app.torvador.gateway.onboarding.screens.WelcomeScreen
import app.torvador.gateway.ui.theme.TorvaDorTheme
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint(ComponentActivity::class)
class OnboardingActivity : Hilt_OnboardingActivity() {

    /**
     * Wrapping happens before super so the activity's resources and configuration come from the
     * wrapped context.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TorvaDorTheme {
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

@Composable
private fun OnboardingRoot() {
    val context = LocalContext.current
    // Keyed on context, so the same state survives recomposition; it holds the application
    // context, not the activity, and is not saved across activity recreation.
    val state = remember(context) { OnboardingState(context.applicationContext) }
    val nav = rememberNavController()
    NavHost(navController = nav, startDestination = "welcome") {
        composable("welcome") {
            WelcomeScreen(onContinue = { nav.navigate("pair_code") })
        }
        // popUpTo pair_code inclusive drops pair_code and everything above it: stack welcome,
        // pair_code becomes welcome, permissions, so back from permissions returns to welcome.
        composable("pair_code") {
            PairCodeScreen(
                state = state,
                onSubmitted = { nav.navigate("permissions") { popUpTo("pair_code") { inclusive = true } } },
                onNameSims = { nav.navigate("name_sims") },
                onBack = { backOrFinish(nav, context) },
                onOpenManual = { nav.navigate("connect") },
            )
        }
        // Same pop as pair_code: stack welcome, pair_code, name_sims becomes welcome, permissions.
        composable("name_sims") {
            NameSimsScreen(
                state = state,
                onContinue = { nav.navigate("permissions") { popUpTo("pair_code") { inclusive = true } } },
                onBack = { backOrFinish(nav, context) },
            )
        }
        // connect and pair_code can open each other; each hop pushes a new entry, which back
        // removes one at a time.
        composable("connect") {
            ConnectAccountScreen(
                state = state,
                onManualContinue = { nav.navigate("setup") },
                onOpenPairCode = { nav.navigate("pair_code") },
                onBack = { backOrFinish(nav, context) },
            )
        }
        // No popUpTo here, so back from permissions returns to setup.
        composable("setup") {
            SetupDeviceScreen(
                state = state,
                onContinue = { nav.navigate("permissions") },
                onBack = { backOrFinish(nav, context) },
            )
        }
        // Continue and skip both lead to background_work.
        composable("permissions") {
            PermissionsScreen(
                state = state,
                onContinue = { nav.navigate("background_work") },
                onSkip = { nav.navigate("background_work") },
                onBack = { backOrFinish(nav, context) },
            )
        }
        composable("background_work") {
            BackgroundWorkScreen(
                onContinue = { nav.navigate("test_sms") },
                onBack = { backOrFinish(nav, context) },
            )
        }
        composable("test_sms") {
            TestSmsScreen(
                state = state,
                onSuccess = { nav.navigate("success") },
                onSkip = { nav.navigate("success") },
                onBack = { backOrFinish(nav, context) },
            )
        }
        // Back is intercepted so the finished flow cannot be stepped backwards; it opens the main
        // app instead.
        composable("success") {
            BackHandler { openMainApp(context) }
            SuccessScreen(state, onDismiss = {}, onOpenApp = { openMainApp(context) })
        }
    }
}

/**
 * popBackStack returns false when nothing can be popped, as on welcome; only then does the
 * activity finish, and only if the context is an Activity.
 */
private fun backOrFinish(nav: NavController, context: Context) {
    if (!nav.popBackStack()) (context as? Activity)?.finish()
}

/**
 * CLEAR_TOP clears activities above an existing MainActivity in the task; onboarding then finishes
 * itself.
 */
private fun openMainApp(context: Context) {
    context.startActivity(Intent().setClassName(context, "app.torvador.gateway.MainActivity").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
    (context as? Activity)?.finish()
}
