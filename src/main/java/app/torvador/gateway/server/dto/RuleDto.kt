package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

/*
 * Serializable rule record: name, DSL text, active flag, match count and creation time as a string.
 */
@Serializable
data class RuleDto(
    val id: String,
    val name: String,
    val dsl: String,
    val isActive: Boolean,
    val matchCount: Int,
    val createdAt: String,
)
