package app.torvador.gateway.dashboard

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch

@Composable
fun rememberDashboardStateHolder(context: Context): DashboardStateHolder {
    // Keyed on context, so a new context makes a new holder; the holder keeps only the application
    // context, which outlives the activity.
    val holder = remember(context) { DashboardStateHolder(context.applicationContext) }
    val scope = rememberCoroutineScope()

    // Reloads on every resume, including the first, so data changed while the app was in the
    // background shows on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { holder.load() }
    }

    return holder
}
