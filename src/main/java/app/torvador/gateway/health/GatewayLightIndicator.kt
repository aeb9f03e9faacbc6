package app.torvador.gateway.health

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import app.torvador.gateway.relay.GatewayHealth

/**
 * Pure operational-light evaluator. Red when the relay is not connected;
 * yellow when inbound SMS is supported but the receiver is not registered or
 * RECEIVE_SMS is not granted, or when no SIM is present; green otherwise.
 */
fun gatewayLightOf(
    health: GatewayHealth,
    receiveSmsGranted: Boolean,
    simCount: Int,
    inboundSupported: Boolean = health.inboundSupported,
): GatewayLight {
    // When the build has no inbound SMS, the receiver and RECEIVE_SMS state are ignored, so they
    // can never turn the light yellow.
    val inboundOk = !inboundSupported || (health.smsReceiverRegistered && receiveSmsGranted)
    return when {
        // Order matters: a disconnected relay is red even if inbound or SIM checks also fail.
        !health.relayConnected -> GatewayLight.RED
        !inboundOk -> GatewayLight.YELLOW
        simCount < 1 -> GatewayLight.YELLOW
        else -> GatewayLight.GREEN
    }
}

/** Display color for each light. */
@Composable
fun gatewayLightColor(light: GatewayLight): Color = when (light) {
    GatewayLight.GREEN -> Color(0xFF3BA55D)
    GatewayLight.YELLOW -> Color(0xFFE0A200)
    // Red follows the theme's error color, while green and yellow are fixed ARGB values that do
    // not change with the theme.
    GatewayLight.RED -> MaterialTheme.colorScheme.error
}

/** Circular status dot used by the gateway status surfaces. */
@Composable
fun GatewayLightDot(
    light: GatewayLight,
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
) {
    Box(
        modifier = modifier
            .size(size)
            .background(gatewayLightColor(light), CircleShape),
    )
}
