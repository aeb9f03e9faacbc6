/*
 * Decoded body of a template creation request; name and text have no defaults, so decoding needs
 * both.
 */
package app.torvador.gateway.server.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateTemplateRequest(val name: String, val text: String)
