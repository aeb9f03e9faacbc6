/*
 * Serializable wrapper that carries rule DTOs under one rules field.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class RuleListResponse(val rules: List<RuleDto>)
