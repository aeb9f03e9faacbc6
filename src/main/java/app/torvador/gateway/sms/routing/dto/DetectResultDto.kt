/*
 * Serializable detect reply whose operator stays a plain string.
 */
package app.torvador.gateway.sms.routing.dto

import kotlinx.serialization.Serializable

@Serializable
data class DetectResultDto(
    val operator: String,
    val confidence: String,
)
