/*
 * Keeps one GatewayJournalStateHolder per composition and recreates it only when the passed
 * context changes.
 */
package app.torvador.gateway.journal

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberGatewayJournalStateHolder(context: Context): GatewayJournalStateHolder =
    remember(context) { GatewayJournalStateHolder(context) }
