/*
 * Keeps one GatewayStatusStateHolder across recompositions, building a new one only when the
 * Context changes.
 */
package app.torvador.gateway.health

import android.content.Context

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberGatewayStatusStateHolder(context: Context): GatewayStatusStateHolder =
    remember(context) { GatewayStatusStateHolder(context) }
