package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

// ─── Messages ──────────────────────────────────────────────────────────────

@Serializable
data class MessageListResponseDto(
    val messages: List<MessageSummaryDto> = emptyList(),
    val total: Int = 0,
    val hasMore: Boolean = false,
)
