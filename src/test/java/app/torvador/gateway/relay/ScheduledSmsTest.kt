/*
 * Tests scheduled SMS against a real Room database from DataModule, a scheduler that arms alarms
 * on the AlarmManager shadow, and a sender whose routing detect always fails and returns no SIM
 * routes. A test schedules a row, then fire takes the next alarm, reads the row id from its
 * receiver intent and runs ScheduledSmsDispatchLogic.dispatch on a background coroutine while the
 * test answers the radio's SENT intent. A fixed clock value (now) makes retry times exact, and the
 * NotificationManager shadow shows rows that were abandoned or may not have been sent. The last
 * test covers ForceStopScheduler's keep-alive work and recovery alarm.
 */
package app.torvador.gateway.relay

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.data.DataModule
import app.torvador.gateway.di.RoomScheduledSmsStore
import app.torvador.gateway.di.SmsSenderOutgoingSmsApiAdapter
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.sms.SmsSender
import app.torvador.gateway.sms.internal.AndroidSmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import app.torvador.gateway.sms.routing.OperatorRouter
import app.torvador.gateway.sms.routing.RoutingApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Scheduled SMS (scheduler, Room store, dispatch logic, notifier) and the force-stop scheduler,
 * built by hand over Robolectric's AlarmManager, SmsManager and NotificationManager shadows.
 * The receivers resolve their collaborators through Hilt entry points, so the alarm's intent is
 * read and handed to ScheduledSmsDispatchLogic the way ScheduledSmsReceiver does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduledSmsTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new database for each test instance, closed in closeDb.
     */
    private val db = DataModule.provideDatabase(context)
    private val store = RoomScheduledSmsStore(db.scheduledSmsDao())
    private val notifier = ScheduledSmsNotifier(context)
    private val scheduler = ScheduledSmsScheduler(context, store, notifier)
    private val selector = MultiSimSelector(context)
    /**
     * detect always fails and simRoutes is empty, so OperatorRouter gets no operator route; the
     * tests still expect every SMS on subscription 1, the only active one.
     */
    private val routing = object : RoutingApi {
        override suspend fun detect(phone: String) = CoreResult.Failure(IllegalStateException("routing down"))
        override suspend fun simRoutes() = CoreResult.Success(emptyList<RoutingApi.SimRoute>())
    }
    private val api = SmsSenderOutgoingSmsApiAdapter(
        SmsSender(context, selector, AndroidSmsDispatcher(), SmsSendTracker(), OperatorRouter(routing, selector)),
        selector, DeviceTokenStore(context),
    )
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val radio get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
    private val notifications: List<Notification>
        get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * now is handed to dispatch as the clock, so a retried row is due at now + RETRY_DELAY_MILLIS;
     * at, the first due time, lies later than now.
     */
    private val now = 1_000_000L
    private val at = 5_000_000L
    private val phone = "+79161234567"

    @Before fun setUp() {
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        val sim = SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(listOf(sim))
        // Exact alarms are allowed by default; the first test turns this off to reach the inexact
        // outcome.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    @After fun closeDb() = db.close()

    /**
     * Same polling as in the relay test, with a 5 ms pause and a fixed 10 s limit.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(check())
    }

    /**
     * Checks that the alarm targets ScheduledSmsReceiver with ACTION_FIRE and returns its row id;
     * a missing component or extra fails through !!.
     */
    private fun idOf(alarm: ShadowAlarmManager.ScheduledAlarm): String {
        val intent = shadowOf(alarm.operation).savedIntent
        assertEquals(ScheduledSmsReceiver::class.java.name, intent.component!!.className)
        assertEquals(ScheduledSmsReceiver.ACTION_FIRE, intent.action)
        return intent.getStringExtra(ScheduledSmsReceiver.EXTRA_ID)!!
    }

    private fun armedIds() = alarms.scheduledAlarms.map { idOf(it) }

    /** Takes the next alarm and dispatches its row as the receiver does; the radio answers [resultCode]. */
    private fun fire(resultCode: Int): String {
        // nextScheduledAlarm also takes the alarm out of the shadow's list, so a retry must arm a
        // new one.
        val id = idOf(alarms.nextScheduledAlarm!!)
        radio.clearLastSentTextMessageParams()
        // dispatch runs in the background so this thread can wait for the send to reach the radio
        // and then deliver the SENT broadcast that dispatch needs before it can finish.
        val job = GlobalScope.async(Dispatchers.IO) {
            ScheduledSmsDispatchLogic.dispatch(id, store, api, scheduler, notifier, now = { now })
        }
        waitFor { radio.lastSentTextMessageParams != null }
        val sent: PendingIntent = radio.lastSentTextMessageParams.sentIntent
        context.sendOrderedBroadcast(shadowOf(sent).savedIntent, null, null, null, resultCode, null, null)
        waitFor { job.isCompleted }
        // Rethrows any exception from dispatch, so a failing dispatch fails the test.
        job.getCompleted()
        return id
    }

    private fun row(id: String) = runBlocking { store.get(id) }
    private fun schedule(id: String) = runBlocking { scheduler.schedule(phone, "Hi", at, id = id) }
    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    /**
     * An exact alarm is RTC_WAKEUP at at with an exact window and allowed while idle; when exact
     * alarms are refused, the outcome is ScheduledInexact, the window is heuristic and the row
     * keeps its time.
     */
    @Test fun scheduleStoresTheRowAndArmsAnExactAlarmOrReportsInexact() {
        assertEquals(ScheduleOutcome.Scheduled("a"), schedule("a"))
        val stored = row("a")!!
        assertEquals(listOf(phone, "Hi", at, 0), listOf(stored.phoneNumber, stored.text, stored.scheduledAt, stored.attempts))
        val exact = alarms.scheduledAlarms.single()
        assertEquals(listOf(AlarmManager.RTC_WAKEUP, at, ShadowAlarmManager.WINDOW_EXACT, true),
            listOf(exact.type, exact.triggerAtTime, exact.windowLengthMs, exact.allowWhileIdle))
        assertEquals("a", idOf(exact))

        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals(ScheduleOutcome.ScheduledInexact("b"), schedule("b"))
        val inexact = alarms.scheduledAlarms.single { idOf(it) == "b" }
        assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, inexact.windowLengthMs)
        assertEquals(at, row("b")!!.scheduledAt)
    }

    @Test fun theAlarmsDispatchSendsThroughTheRadioAndRemovesTheRow() {
        schedule("a")
        fire(Activity.RESULT_OK)
        assertEquals(phone, radio.lastSentTextMessageParams.destinationAddress)
        assertEquals("Hi", radio.lastSentTextMessageParams.text)
        assertNull(row("a"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertTrue(notifications.isEmpty())
    }

    /**
     * Two failures raise attempts to 1 and then 2, each time moving both row and alarm to now +
     * RETRY_DELAY_MILLIS; the third failure deletes the row and alarm and posts "Scheduled SMS not
     * sent".
     */
    @Test fun aFailedSendIsRetriedLaterAndAfterTheLastAttemptAbandonedWithItsNotification() {
        schedule("a")
        for (attempt in 1..2) {
            fire(SmsManager.RESULT_ERROR_NO_SERVICE)
            assertEquals(attempt, row("a")!!.attempts)
            assertEquals(now + ScheduledSmsStore.RETRY_DELAY_MILLIS, row("a")!!.scheduledAt)
            assertEquals(now + ScheduledSmsStore.RETRY_DELAY_MILLIS, alarms.scheduledAlarms.single().triggerAtTime)
            assertTrue(notifications.isEmpty())
        }
        fire(SmsManager.RESULT_ERROR_NO_SERVICE)
        assertNull(row("a"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertEquals("Scheduled SMS not sent", title(notifications.single()))
    }

    /** Issue 8: a failed attempt must not look in flight to rearmAll after a restart. */
    @Test fun aFailedAttemptIsReArmedNotReportedUnknownAfterARestart() {
        schedule("a")
        fire(SmsManager.RESULT_ERROR_NO_SERVICE)
        alarms.nextScheduledAlarm // the process dies: its alarm is gone
        runBlocking { scheduler.rearmAll() }
        assertEquals(1, row("a")?.attempts)
        // A cleared dispatchStartedAt is what lets rearmAll treat the row as pending rather than
        // in flight.
        assertNull(row("a")!!.dispatchStartedAt)
        assertEquals(listOf("a"), armedIds())
        assertEquals(now + ScheduledSmsStore.RETRY_DELAY_MILLIS, alarms.scheduledAlarms.single().triggerAtTime)
        assertTrue(notifications.isEmpty())
    }

    /**
     * Both rows are stored directly with attempts 0, and only "inflight" is marked as started.
     */
    @Test fun rearmAllReArmsPendingRowsAndReportsRowsLeftInFlight() {
        runBlocking {
            for (id in listOf("pending", "inflight")) store.put(ScheduledSms(id, phone, "Hi", at, null, 0, createdAt = now))
            store.markDispatchStarted("inflight", now)
            scheduler.rearmAll()
        }
        assertEquals(listOf("pending"), armedIds())
        assertEquals(0, row("pending")!!.attempts)
        // The in-flight row is deleted and reported with its own notification instead of being
        // armed again.
        assertNull(row("inflight"))
        assertEquals("Scheduled SMS may not have been sent", title(notifications.single()))
    }

    /**
     * A row already marked as started is reported and deleted by dispatch, and the radio is never
     * called.
     */
    @Test fun anAlarmForARowWhoseDispatchStartedReportsItAndDoesNotSendAgain() {
        schedule("a")
        runBlocking { store.markDispatchStarted("a", now) }
        val job = GlobalScope.async(Dispatchers.IO) {
            ScheduledSmsDispatchLogic.dispatch("a", store, api, scheduler, notifier, now = { now })
        }
        waitFor { job.isCompleted }
        assertNull(radio.lastSentTextMessageParams)
        assertNull(row("a"))
        assertEquals("Scheduled SMS may not have been sent", title(notifications.single()))
    }

    @Test fun cancelRemovesTheRowAndItsAlarm() {
        schedule("a")
        schedule("b")
        assertEquals(setOf("a", "b"), armedIds().toSet())
        // Cancelling one row leaves the other row and its alarm in place.
        runBlocking { scheduler.cancel("a") }
        assertNull(row("a"))
        assertEquals(listOf("b"), armedIds())
        assertEquals("b", row("b")!!.id)
    }

    /**
     * scheduleAll does nothing while unpaired or disabled; once paired and enabled it enqueues
     * relay_keep_alive work and arms an alarm-clock alarm for RelayForceStopRecoveryReceiver, and
     * a repeat call still leaves one of each.
     */
    @Test fun scheduleAllEnqueuesKeepAliveAndArmsRecoveryOnlyWhilePairedAndEnabled() {
        // The test WorkManager must be set up before WorkManager.getInstance is used below.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val tokens = DeviceTokenStore(context)
        val forceStop = ForceStopScheduler(context, tokens)
        fun work() = WorkManager.getInstance(context).getWorkInfosForUniqueWork("relay_keep_alive").get()

        forceStop.scheduleAll() // not paired
        tokens.setToken("device-token")
        tokens.setGatewayEnabled(false)
        forceStop.scheduleAll() // paired, disabled
        assertTrue(work().isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())

        tokens.setGatewayEnabled(true)
        forceStop.scheduleAll()
        assertEquals(WorkInfo.State.ENQUEUED, work().single().state)
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(RelayForceStopRecoveryReceiver::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(alarm.alarmClockInfo != null)
        forceStop.scheduleAll() // once more: still one work and one alarm
        assertEquals(1, work().size)
        assertEquals(1, alarms.scheduledAlarms.size)
    }
}
