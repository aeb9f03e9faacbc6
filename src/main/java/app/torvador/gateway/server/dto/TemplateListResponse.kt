/*
 * Wraps template records in one serializable object, listing them under the templates key.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class TemplateListResponse(
    val templates: List<TemplateDto>
)
