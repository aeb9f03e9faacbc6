/*
 * Serializable object carrying one text string under the text key.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class TextMessage(val text: String)
