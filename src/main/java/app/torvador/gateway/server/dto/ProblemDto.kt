package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

/**
 * Problem-details error body; with default Json settings a null title, detail or instance is left
 * out of the output.
 */
@Serializable
data class ProblemDto(
    val title: String? = null,
    val status: Int,
    val detail: String? = null,
    val instance: String? = null,
)
