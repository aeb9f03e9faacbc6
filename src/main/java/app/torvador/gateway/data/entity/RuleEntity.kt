package app.torvador.gateway.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A rule whose matching and actions are held as `dsl` text. `name` is a label only. */
@Entity(
    tableName = "rules",
    indices = [Index("isActive"), Index(value = ["name"], unique = true)],
)
/**
 * The unique index on name makes inserting a second rule with an existing name fail, even though
 * the name is only a label.
 */
data class RuleEntity(
    @PrimaryKey val id: String,
    val name: String,        // label; unique
    val dsl: String,         // the rule definition as DSL text
    val isActive: Boolean = true,
    val matchCount: Int = 0,
    val createdAt: Long,
)
