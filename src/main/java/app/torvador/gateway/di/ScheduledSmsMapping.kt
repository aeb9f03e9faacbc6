/*
 * Converts between the relay's ScheduledSms and the stored ScheduledSmsEntity by copying the same
 * eight fields by name in both directions.
 */
package app.torvador.gateway.di

import app.torvador.gateway.data.entity.ScheduledSmsEntity
import app.torvador.gateway.relay.ScheduledSms

internal fun ScheduledSms.toEntity(): ScheduledSmsEntity = ScheduledSmsEntity(
    id = id,
    phoneNumber = phoneNumber,
    text = text,
    scheduledAt = scheduledAt,
    simSlot = simSlot,
    attempts = attempts,
    dispatchStartedAt = dispatchStartedAt,
    createdAt = createdAt,
)

/**
 * A field added to one class has to be copied here and in toEntity, or it is dropped on a round
 * trip through the store.
 */
internal fun ScheduledSmsEntity.toDomain(): ScheduledSms = ScheduledSms(
    id = id,
    phoneNumber = phoneNumber,
    text = text,
    scheduledAt = scheduledAt,
    simSlot = simSlot,
    attempts = attempts,
    dispatchStartedAt = dispatchStartedAt,
    createdAt = createdAt,
)
