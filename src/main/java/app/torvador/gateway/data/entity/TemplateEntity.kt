/*
 * Room entity storing one named template per row.
 */
package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Default id 0 lets Room generate the key on insert.
 */
@Entity(tableName = "templates")
data class TemplateEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val text: String,
    val variablesJson: String,
    val usageCount: Int = 0,
    val createdAt: Long,
)
