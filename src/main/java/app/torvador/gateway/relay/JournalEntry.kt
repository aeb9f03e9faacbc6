package app.torvador.gateway.relay

/** One journal row: who sent a message and what became of it, without its text. */
data class JournalEntry(
    val id: String,
    val createdAt: Long,
    val sender: String,
    val outcome: JournalOutcome,
    val channel: String?,
    val detail: String?,
)

/** What became of a received message; stored by name. */
enum class JournalOutcome { RECEIVE_OFF, FILTERED, DELAYED, FORWARDED, QUEUED_OFFLINE, CHANNEL_ERROR }
