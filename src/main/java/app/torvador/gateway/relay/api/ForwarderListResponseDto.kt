package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

// ─── Forwarders ────────────────────────────────────────────────────────────

@Serializable
data class ForwarderListResponseDto(
    val items: List<ForwarderDto> = emptyList(),
    val total: Int = 0,
    val forwardRateSeconds: Int = 0,
    val forwardRateBurst: Int = 0,
    val sims: List<SimSlotRefDto> = emptyList(),
    val signSimName: Boolean = false,
)
