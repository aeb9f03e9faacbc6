/*
 * Serializable template record holding name, text, variable names, usage count and creation time
 * as a string.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class TemplateDto(
    val id: Long,
    val name: String,
    val text: String,
    val variables: List<String>,
    val usageCount: Int,
    val createdAt: String
)
