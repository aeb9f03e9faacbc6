/*
 * Converts journal entries between the relay-layer model and the stored entity, storing the
 * outcome enum as its name string.
 */
package app.torvador.gateway.di

import app.torvador.gateway.data.entity.JournalEntryEntity
import app.torvador.gateway.relay.JournalEntry
import app.torvador.gateway.relay.JournalOutcome

internal fun JournalEntry.toEntity(): JournalEntryEntity =
    JournalEntryEntity(
        id = id,
        createdAt = createdAt,
        sender = sender,
        outcome = outcome.name,
        channel = channel,
        detail = detail,
    )

internal fun JournalEntryEntity.toDomainOrNull(): JournalEntry? {
    // If the stored name matches no JournalOutcome constant, valueOf throws; runCatching catches
    // this and the whole row maps to null instead of failing.
    val outcome = runCatching { JournalOutcome.valueOf(outcome) }.getOrNull() ?: return null
    return JournalEntry(
        id = id,
        createdAt = createdAt,
        sender = sender,
        outcome = outcome,
        channel = channel,
        detail = detail,
    )
}
