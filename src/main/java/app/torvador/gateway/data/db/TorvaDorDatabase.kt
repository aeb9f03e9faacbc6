/*
 * Declares the Room schema at version 4 over seven entity tables and exposes one DAO accessor per
 * table. DataModule's providers call these accessors. Room generates the concrete implementation.
 * Raising the version needs a matching Migration added in DataModule, because only a version 1
 * database may be rebuilt destructively.
 */
package app.torvador.gateway.data.db

import androidx.room.Database
import androidx.room.RoomDatabase

import app.torvador.gateway.data.dao.ForwarderDao
import app.torvador.gateway.data.dao.JournalDao
import app.torvador.gateway.data.dao.MessageDao
import app.torvador.gateway.data.dao.RuleDao
import app.torvador.gateway.data.dao.ScheduledSmsDao
import app.torvador.gateway.data.dao.TemplateDao
import app.torvador.gateway.data.dao.WebhookDao
import app.torvador.gateway.data.entity.ForwarderEntity
import app.torvador.gateway.data.entity.JournalEntryEntity
import app.torvador.gateway.data.entity.MessageEntity
import app.torvador.gateway.data.entity.RuleEntity
import app.torvador.gateway.data.entity.ScheduledSmsEntity
import app.torvador.gateway.data.entity.TemplateEntity
import app.torvador.gateway.data.entity.WebhookEntity

/**
 * The single Room database. Version bumps require an explicit Migration, since
 * this holds inbox content.
 */
@Database(
    entities = [
        MessageEntity::class,
        TemplateEntity::class,
        WebhookEntity::class,
        ForwarderEntity::class,
        RuleEntity::class,
        ScheduledSmsEntity::class,
        JournalEntryEntity::class,
    ],
    version = 4,
    exportSchema = true,
)
abstract class TorvaDorDatabase : RoomDatabase() {
    /**
     * Room's generated subclass implements each accessor. DataModule calls them on the one shared
     * instance.
     */
    abstract fun messageDao(): MessageDao
    abstract fun templateDao(): TemplateDao
    abstract fun webhookDao(): WebhookDao
    abstract fun forwarderDao(): ForwarderDao
    abstract fun ruleDao(): RuleDao
    abstract fun scheduledSmsDao(): ScheduledSmsDao
    abstract fun journalDao(): JournalDao

    companion object {
        /**
         * This is the file name given to the builder. Changing it makes the app open a new, empty
         * file rather than rename the existing one.
         */
        const val DATABASE_NAME = "torvador.db"
    }
}
