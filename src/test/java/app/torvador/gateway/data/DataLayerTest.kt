/*
 * Exercises the Room database built by DataModule.provideDatabase through the repositories and
 * DAOs the module provides. It covers message listing, filtering, paging and counts; template ids
 * and listing after use; webhook delivery statistics; journal retention; scheduled SMS ordering
 * and updates; and the migration from version 3 to 4. Each test works on the database opened at
 * construction and closed after the test, except the migration test, which closes it early and
 * opens a second one.
 */
package app.torvador.gateway.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.torvador.gateway.data.db.TorvaDorDatabase
import app.torvador.gateway.data.entity.JournalEntryEntity
import app.torvador.gateway.data.entity.MessageEntity
import app.torvador.gateway.data.entity.ScheduledSmsEntity
import app.torvador.gateway.data.entity.WebhookEntity
import app.torvador.gateway.data.repository.MessageRepository
import app.torvador.gateway.data.repository.TemplateRepository
import app.torvador.gateway.data.repository.WebhookRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The data layer as the app builds it: DataModule's database, DAOs and repositories. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DataLayerTest {
    /**
     * A plain Application, so the database is built without the app's Hilt start-up.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DataModule.provideDatabase(context)

    @After fun close() = db.close()

    /**
     * Builds a sent message that varies only in id, direction and createdAt, the fields the list
     * and count filters are checked on.
     */
    private fun message(id: String, direction: String, createdAt: Long) = MessageEntity(
        id = id, direction = direction, phoneNumber = "+79001234567", text = "t$id", status = "sent",
        parts = 1, simNumber = 1, subscriptionId = 1, createdAt = createdAt,
        deliveredAt = null, errorCode = null, templateId = null,
    )

    @Test fun messagesAreListedNewestFirstFilteredAndCounted() = runBlocking {
        val repo = MessageRepository(DataModule.provideMessageDao(db))
        repo.save(message("a", "outgoing", 1_000))
        repo.save(message("b", "incoming", 2_000))
        repo.save(message("c", "outgoing", 3_000))
        // Unfiltered, results come newest first by createdAt: 3000, 2000, 1000.
        assertEquals(listOf("c", "b", "a"), repo.list(null, null, null, null, 10, 0).map { it.id })
        // Direction outgoing with an upper bound of 2000 keeps only a at 1000; c at 3000 falls
        // past the bound.
        assertEquals(listOf("a"), repo.list("outgoing", null, null, 2_000, 10, 0).map { it.id })
        // Limit 1 with offset 1 skips the newest, c, and returns b.
        assertEquals(listOf("b"), repo.list(null, null, null, null, 1, 1).map { it.id })
        assertEquals(2, repo.count("outgoing", null, null, null))
        // A range from 1500 to 2500 matches only b at 2000.
        assertEquals(1, repo.count(null, null, 1_500, 2_500))
        // deleteById returns true when a row was removed, and the row is then gone.
        assertTrue(repo.deleteById("a"))
        assertNull(repo.getById("a"))
    }

    @Test fun templatesGetGeneratedIdsAndCountUsage() = runBlocking {
        val repo = TemplateRepository(DataModule.provideTemplateDao(db))
        val first = repo.create("otp", "Code {code}", "[\"code\"]", 1)
        val second = repo.create("hi", "Hello", "[]", 2)
        // Ids are generated by the database and grow with each insert.
        assertTrue(second > first)
        repo.incrementUsage(second)
        // After its usage is incremented, the second template is expected before the first in
        // observeAll.
        assertEquals(listOf(second, first), DataModule.provideTemplateDao(db).observeAll().first().map { it.id })
    }

    @Test fun webhooksByEventAndDeliveryStats() = runBlocking {
        val repo = WebhookRepository(DataModule.provideWebhookDao(db))
        repo.save(WebhookEntity(id = "w1", url = "http://127.0.0.1/a", event = "sms:received", secret = null, createdAt = 1))
        repo.save(WebhookEntity(id = "w2", url = "http://127.0.0.1/b", event = "sms:sent", secret = null, createdAt = 2))
        assertEquals(listOf("w1"), repo.listByEvent("sms:received").map { it.id })
        // Two failures leave the webhook unhealthy; one success afterwards marks it healthy again
        // while failureCount stays at 2 and lastDeliveryAt moves to 30.
        repo.recordDelivery("w1", success = false, timestampMs = 10)
        repo.recordDelivery("w1", success = false, timestampMs = 20)
        var w1 = repo.getById("w1")!!
        assertEquals(listOf(0, 2, 20L, false), listOf(w1.successCount, w1.failureCount, w1.lastDeliveryAt, w1.isHealthy))
        repo.recordDelivery("w1", success = true, timestampMs = 30)
        w1 = repo.getById("w1")!!
        assertEquals(listOf(1, 2, 30L, true), listOf(w1.successCount, w1.failureCount, w1.lastDeliveryAt, w1.isHealthy))
    }

    @Test fun journalKeepsNewestAndPurgesOld() = runBlocking {
        val dao = DataModule.provideJournalDao(db)
        // Three journal entries at times 100, 200 and 300.
        for (i in 1..3) dao.insert(JournalEntryEntity("j$i", i * 100L, "***67", "FORWARDED", null, null))
        // observeRecent(2) yields the two newest, j3 then j2.
        assertEquals(listOf("j3", "j2"), dao.observeRecent(2).first().map { it.id })
        // purgeOlderThan(200) removes only j1 at 100, so an entry exactly at 200 is kept and two
        // remain.
        assertEquals(1, dao.purgeOlderThan(200))
        assertEquals(2, dao.observeCount().first())
    }

    @Test fun scheduledSmsOrderedWithAttemptsAndDispatchMark() = runBlocking {
        val dao = DataModule.provideScheduledSmsDao(db)
        // Two entries, late at 2000 and soon at 1000, inserted in the opposite order to their
        // times.
        dao.upsert(ScheduledSmsEntity("late", "+79001234567", "x", 2_000, null, createdAt = 1))
        dao.upsert(ScheduledSmsEntity("soon", "+79001234567", "y", 1_000, 1, createdAt = 1))
        // getAll lists by scheduled time, earliest first, regardless of insert order.
        assertEquals(listOf("soon", "late"), dao.getAll().map { it.id })
        dao.recordAttempt("soon", 1, 5_000)
        dao.markDispatchStarted("late", 42)
        assertEquals(listOf("late", "soon"), dao.observeAll().first().map { it.id })
        // recordAttempt sets the attempt count to 1, and markDispatchStarted stores 42 as the
        // dispatch start.
        assertEquals(1, dao.getById("soon")!!.attempts)
        assertEquals(42L, dao.getById("late")!!.dispatchStartedAt)
    }

    @Test fun migration3To4AddsTheJournalAndKeepsMessages() = runBlocking {
        DataModule.provideMessageDao(db).upsert(message("kept", "incoming", 5))
        // Rolls the open database back to a version-3 shape by dropping the journal table and
        // setting the version to 3; closing it makes the next open run the 3-to-4 migration.
        db.openHelper.writableDatabase.apply {
            execSQL("DROP TABLE message_journal")
            version = 3
        }
        db.close()
        val migrated: TorvaDorDatabase = DataModule.provideDatabase(context)
        try {
            // The message written before the rollback must survive the migration.
            assertEquals("kept", migrated.messageDao().getById("kept")!!.id)
            migrated.journalDao().insert(JournalEntryEntity("j", 1, "s", "FILTERED", null, null))
            assertEquals(1, migrated.journalDao().observeCount().first())
            // The migrated database reports version 4, and the recreated journal accepts and
            // counts an insert.
            assertEquals(4, migrated.openHelper.readableDatabase.version)
        } finally {
            migrated.close()
        }
    }
}
