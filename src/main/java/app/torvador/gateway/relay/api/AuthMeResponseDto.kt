package app.torvador.gateway.relay.api

import kotlinx.serialization.Serializable

/** Current user details. Plan fields fall back to defaults when absent. */
@Serializable
data class AuthMeResponseDto(
    val userId: String,
    val email: String,
    val plan: String = "free",
    val planStatus: String = "active",
    val planExpiresAt: String? = null,
    val isAdmin: Boolean = false,
    val phoneNumber: String? = null
)
