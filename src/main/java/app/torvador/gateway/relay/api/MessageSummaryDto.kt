/*
 * Describes one message's summary as a kotlinx.serialization data class, so it can be decoded from
 * and encoded to serialized form.
 */
package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

/**
 * Only id, status and createdAt lack defaults, so decoding fails without them; other absent fields
 * fall back, with direction becoming "outbound".
 */
@Serializable
data class MessageSummaryDto(
    val id: String,
    val userId: String = "",
    val deviceId: String? = null,
    val deviceName: String? = null,
    val phoneNumber: String = "",
    val text: String = "",
    val status: String,
    val errorCode: String? = null,
    val requestId: String? = null,
    val createdAt: String,
    val sentAt: String? = null,
    val deliveredAt: String? = null,
    val direction: String = "outbound",
)
