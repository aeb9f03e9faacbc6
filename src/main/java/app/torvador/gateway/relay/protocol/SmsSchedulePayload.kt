/*
 * Carries one scheduled SMS (number, text, send time) as a serializable record.
 */
package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/**
 * simSlot defaults to null, so decoding accepts input without it.
 */
@Serializable
data class SmsSchedulePayload(
    val id: String,
    val phoneNumber: String,
    val text: String,
    val sendAt: Long,
    val simSlot: Int? = null
)
