package app.torvador.gateway.relay.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import kotlinx.coroutines.launch

/**
 * Composable-обёртка над [RelaySettingsStateHolder]: запоминает холдер для данного Context и
 * при каждом ON_RESUME запускает load(), чтобы состояние обновлялось при возврате на экран.
 */
@Composable
fun rememberRelaySettingsStateHolder(
  context: Context,
): RelaySettingsStateHolder {
  // The holder is keyed on context, so a different Context creates a fresh holder and drops the
  // old state.
  val holder = remember(context) { RelaySettingsStateHolder(context) }
  val scope = rememberCoroutineScope()

  // load() runs on every resume, including the first one, in a scope that is cancelled when this
  // composable leaves composition.
  LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { scope.launch { holder.load() } }

  return holder
}
