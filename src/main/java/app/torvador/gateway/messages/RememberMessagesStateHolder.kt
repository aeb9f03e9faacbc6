/*
 * Keeps one MessagesStateHolder per context across recompositions and reloads its list on every
 * ON_RESUME, launched in the composition's coroutine scope.
 */
package app.torvador.gateway.messages

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect

import kotlinx.coroutines.launch

@Composable
fun rememberMessagesStateHolder(context: Context): MessagesStateHolder {
    // The holder keeps the application context, not the one passed in.
    val holder = remember(context) { MessagesStateHolder(context.applicationContext) }
    val scope = rememberCoroutineScope()

    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        scope.launch { holder.load() }
    }

    return holder
}
