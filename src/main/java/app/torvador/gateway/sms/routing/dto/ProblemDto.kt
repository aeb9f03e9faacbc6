/*
 * Serializable problem body; title, status and detail default to null.
 */
package app.torvador.gateway.sms.routing.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProblemDto(
    val title: String? = null,
    val status: Int? = null,
    val detail: String? = null,
)
