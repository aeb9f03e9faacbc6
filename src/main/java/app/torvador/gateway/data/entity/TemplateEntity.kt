package app.torvador.gateway.data.entity

/**
 * An id of zero is the default for a template not yet stored.
 */
data class TemplateEntity(
    val id: Long = 0,
    val name: String,
    val text: String,
    val variablesJson: String,
    val usageCount: Int = 0,
    val createdAt: Long,
)
