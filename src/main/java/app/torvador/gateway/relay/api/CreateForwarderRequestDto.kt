package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out of the JSON; kotlinx serialization fills them with the
 * values shown here.
 */
@Serializable
data class CreateForwarderRequestDto(
    val type: String,
    val destination: String,
    val filter: String? = null,
    val filterMode: String = "allow",
    val senderFilter: String? = null,
    val botToken: String? = null,
    val role: String = "primary",
    val enabled: Boolean = true,
)
