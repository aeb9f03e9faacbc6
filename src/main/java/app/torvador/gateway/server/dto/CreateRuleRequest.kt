/*
 * Decoded body of a rule creation request; name and dsl have no defaults, so decoding needs both.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateRuleRequest(
    val name: String,
    val dsl: String,
)
