/*
 * Builds the app's single Room database for Hilt and hands out its DAOs. provideDatabase is a
 * singleton, so every DAO provider below draws from that one instance, while the DAO providers
 * themselves are unscoped and ask the database each time they are injected. Upgrades from version
 * 2 run MIGRATION_2_3 and then MIGRATION_3_4, each adding one table and its index. A database
 * still at version 1 is dropped and rebuilt instead.
 */
package app.torvador.gateway.data

import android.content.Context

import androidx.room.Room
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

import app.torvador.gateway.data.dao.ForwarderDao
import app.torvador.gateway.data.dao.JournalDao
import app.torvador.gateway.data.dao.MessageDao
import app.torvador.gateway.data.dao.RuleDao
import app.torvador.gateway.data.dao.ScheduledSmsDao
import app.torvador.gateway.data.dao.TemplateDao
import app.torvador.gateway.data.dao.WebhookDao
import app.torvador.gateway.data.db.TorvaDorDatabase

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DataModule {

    /** v2 → v3: scheduled SMS table. Additive — never touches messages. */
    internal val MIGRATION_2_3: Migration = object : Migration(2, 3) {
        // Column names, types, nullability and the primary key here have to match what Room
        // expects for the scheduled SMS entity, or Room's schema check after the migration fails
        // and the database will not open.
        override fun migrate(db: SupportSQLiteDatabase) {
            // IF NOT EXISTS makes a second run harmless if the table is already present.
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `scheduled_sms` (
                    `id` TEXT NOT NULL,
                    `phoneNumber` TEXT NOT NULL,
                    `text` TEXT NOT NULL,
                    `scheduledAt` INTEGER NOT NULL,
                    `simSlot` INTEGER,
                    `attempts` INTEGER NOT NULL,
                    `dispatchStartedAt` INTEGER,
                    `createdAt` INTEGER NOT NULL,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent()
            )
            // The name follows Room's index_table_column form. It backs the scheduledAt ordering
            // used by the scheduled SMS queries.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_scheduled_sms_scheduledAt` ON `scheduled_sms` (`scheduledAt`)"
            )
        }
    }

    /** v3 → v4: message delivery journal. Additive — never touches messages. */
    internal val MIGRATION_3_4: Migration = object : Migration(3, 4) {
        // Adds the journal table alongside the existing ones. The same rule holds: the column
        // definitions must line up with the journal entity, or Room rejects the migrated schema.
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL(
                """
                CREATE TABLE IF NOT EXISTS `message_journal` (
                    `id` TEXT NOT NULL,
                    `createdAt` INTEGER NOT NULL,
                    `sender` TEXT NOT NULL,
                    `outcome` TEXT NOT NULL,
                    `channel` TEXT,
                    `detail` TEXT,
                    PRIMARY KEY(`id`)
                )
                """.trimIndent()
            )
            // Serves both the newest-first window in JournalDao and its age-based purge, which
            // filter and sort on createdAt.
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS `index_message_journal_createdAt` ON `message_journal` (`createdAt`)"
            )
        }
    }

    /**
     * Uses the application context so the singleton never holds an Activity. The two migrations
     * let upgrades from version 2 keep their rows, and only a version 1 database may be wiped.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): TorvaDorDatabase =
        Room.databaseBuilder(
            context.applicationContext,
            TorvaDorDatabase::class.java,
            TorvaDorDatabase.DATABASE_NAME,
        )
            .addMigrations(MIGRATION_2_3, MIGRATION_3_4)
            // Fallback covers only the original v1 DB.
            // Later versions are handled by the explicit migrations above so messages survive.
            .fallbackToDestructiveMigrationFrom(1)
            .build()

    /**
     * Each accessor returns the DAO from the shared singleton database, so all callers work on the
     * same underlying file.
     */
    @Provides fun provideMessageDao(db: TorvaDorDatabase): MessageDao = db.messageDao()
    @Provides fun provideTemplateDao(db: TorvaDorDatabase): TemplateDao = db.templateDao()
    @Provides fun provideWebhookDao(db: TorvaDorDatabase): WebhookDao = db.webhookDao()
    @Provides fun provideForwarderDao(db: TorvaDorDatabase): ForwarderDao = db.forwarderDao()
    @Provides fun provideRuleDao(db: TorvaDorDatabase): RuleDao = db.ruleDao()
    @Provides fun provideScheduledSmsDao(db: TorvaDorDatabase): ScheduledSmsDao = db.scheduledSmsDao()
    @Provides fun provideJournalDao(db: TorvaDorDatabase): JournalDao = db.journalDao()
}
