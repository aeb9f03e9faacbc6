@file:JvmName("MessageJournalKt")

package app.torvador.gateway.relay

import java.util.UUID

/**
 * Records a journal entry with a fresh random ID and the current time.
 */
fun MessageJournal.record(
    sender: String,
    outcome: JournalOutcome,
    channel: String? = null,
    detail: String? = null,
) = record(
    JournalEntry(
        entryId = UUID.randomUUID().toString(),
        timestampMillis = System.currentTimeMillis(),
        sender = sender,
        outcome = outcome,
        channel = channel,
        detail = detail,
    )
)
