package app.torvador.gateway.relay

import java.util.UUID

/**
 * Records a journal entry with a fresh random ID and the current time.
 */
fun MessageJournal.record(
    maskedSender: String,
    outcome: JournalOutcome,
    forwarderType: String? = null,
    detail: String? = null,
) = record(
    JournalEntry(
        id = UUID.randomUUID().toString(),
        createdAt = System.currentTimeMillis(),
        sender = maskedSender,
        outcome = outcome,
        channel = forwarderType,
        detail = detail,
    )
)
