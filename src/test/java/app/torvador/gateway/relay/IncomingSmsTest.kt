/*
 * Builds a paired gateway with one SIM on subscription 1, a running RelayForegroundService
 * connected to CloudStub, and a local HTTP server that records each POST. Incoming SMS are then
 * fed in as radio broadcasts, and the tests check where they end up. Forwarders are created
 * through the cloud API, and the relay dispatches to them, reports to the stub, writes the message
 * journal and leaves failed or unconfigured deliveries to WorkManager workers. Outcomes are read
 * from the recorded hits, the stub's reports and forwarder events, the shadow SmsManager and the
 * journal, and queued workers are run by hand with the app's worker factory.
 */
package app.torvador.gateway.relay

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.telecom.Call
import android.telecom.CallScreeningService
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import app.torvador.cloudstub.CloudStub
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.AppTestBase
import app.torvador.gateway.TorvaDorApplication
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.api.TorvaDorApiClient
import dagger.hilt.android.EntryPointAccessors
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallScreeningService
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * Incoming SMS and calls with the Hilt app and the relay service running against the cloud stand-in:
 * the test plays the radio (SMS_RECEIVED built from PDUs, the SENT broadcast) and a local HTTP receiver
 * stands for the webhook, Slack and ntfy hosts.
 */
class IncomingSmsTest : AppTestBase() {
    /**
     * One recorded POST: its path, the Title header when one is sent, and the raw body.
     */
    private data class Hit(val path: String, val title: String?, val body: String)

    private val cloud = CloudStub(0).start()
    /**
     * Copy-on-write, because the server's threads add hits while the test thread reads them.
     */
    private val hits = CopyOnWriteArrayList<Hit>()
    private val receiver = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
        routing { post("{path...}") { // records every POST; /fail... answers 500
            val path = call.request.path()
            hits += Hit(path, call.request.headers["Title"], call.receiveText())
            // Paths starting with /fail answer 500, so the dispatcher sees a failed delivery. The
            // hit is recorded before the answer in both cases.
            call.respond(if (path.startsWith("/fail")) HttpStatusCode.InternalServerError else HttpStatusCode.OK, "")
        } }
    }.start(wait = false)
    /**
     * The server is bound to port 0, so its real port is read back from the connector to build the
     * base URL that forwarders point at.
     */
    private val hooks = "http://127.0.0.1:" + runBlocking { receiver.resolvedConnectors().first().port }
    private val app = RuntimeEnvironment.getApplication() as TorvaDorApplication
    private val store = DeviceTokenStore(app)
    private val entryPoint get() = EntryPointAccessors.fromApplication(app, MessageJournalEntryPoint::class.java)
    /**
     * Forwarded SMS are read from the subscription-1 SmsManager, the only active SIM.
     */
    private val radio get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
    /**
     * The cast to WorkManagerImpl gives access to the work database, where the input of enqueued
     * work is stored.
     */
    private val workManager get() = WorkManager.getInstance(app) as WorkManagerImpl
    private lateinit var api: TorvaDorApiClient
    private lateinit var service: ServiceController<RelayForegroundService>

    @Before fun pairAndStartRelay() {
        AndroidKeyStoreStandIn.install()
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
        )
        val paired = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
        store.apply { setServerUrl(cloud.baseUrl); setToken(paired.deviceToken); setDeviceId(paired.deviceId) }
        // The access token is stored with an absolute expiry, and a separate API client lets the
        // test create forwarders in the cloud.
        store.setAuthJwt(paired.accessToken, System.currentTimeMillis() + paired.expiresInSeconds * 1000)
        api = TorvaDorApiClient(cloud.baseUrl, paired.accessToken)
        // A socket opened on port 0 and closed at once gives a free port for the relay's own
        // server.
        System.setProperty(RelayForegroundService.SERVER_PORT_PROPERTY, ServerSocket(0).use { it.localPort }.toString())
        service = Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1)
        // Each test starts only once the stub sees the relay connected.
        waitFor { cloud.connectedDevices.contains(paired.deviceId) }
    }

    /**
     * Teardown stops the relay first, then the HTTP receiver with a 100 ms grace period and a 500
     * ms timeout, and finally the stub.
     */
    @After fun stopAll() { service.destroy(); receiver.stop(100, 500); cloud.stop() }

    /** A GSM SMS-DELIVER PDU (no SMSC, international sender, UCS-2 text). */
    private fun deliverPdu(from: String, text: String): ByteArray {
        val digits = from.removePrefix("+")
        // Sender digits are packed two per byte with the two digits swapped, and an odd count is
        // padded with F: 79031234567 splits into 79 03 12 34 56 7F, which is sent as 0x97 0x30
        // 0x21 0x43 0x65 0xF7.
        val bcd = (if (digits.length % 2 == 1) digits + "F" else digits).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
        // UTF-16BE takes two bytes per character, so "Code 1234" gives 18 bytes.
        val ud = text.toByteArray(Charsets.UTF_16BE)
        // The address length byte is the digit count (11 for the sender above), not the packed
        // byte count (6), and the byte just before the text is the text's byte count.
        return byteArrayOf(0x00, 0x04, digits.length.toByte(), 0x91.toByte()) + bcd.toByteArray() +
            byteArrayOf(0x00, 0x08, 0x62, 0x21, 0x81.toByte(), 0x21, 0x15, 0x00, 0x00, ud.size.toByte()) + ud
    }

    /** The radio's SMS_RECEIVED broadcast on subscription 1. */
    private fun receiveSms(from: String, text: String) {
        // One PDU under pdus, the 3gpp format and subscription 1, which matches the single SIM set
        // up before each test.
        val intent = Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", arrayOf<Any>(deliverPdu(from, text)))
            .putExtra("format", "3gpp")
            .putExtra("subscription", 1)
        app.sendBroadcast(intent)
        // Idling the main looper runs the broadcast receivers before the test goes on. Work they
        // hand to other threads is awaited separately.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun forwarder(type: String, destination: String, filter: String? = null, role: String? = "primary") =
        runBlocking { api.createForwarder(type, destination, filter = filter, role = role).getOrThrow() }

    /**
     * Takes the first emission of the journal's recent-entries flow. The order assertions below
     * show that entries come newest first.
     */
    private fun journal(limit: Int = 50) = runBlocking { entryPoint.messageJournal().observeRecent(limit).first() }

    private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.content

    /**
     * Waits for a report of the given type and returns the first one, ignoring any later ones.
     */
    private fun report(type: String): JsonObject {
        waitFor { cloud.reports.any { it.str("type") == type } }
        return cloud.reports.first { it.str("type") == type }
    }

    private fun hit(path: String): Hit {
        waitFor { hits.any { it.path == path } }
        return hits.first { it.path == path }
    }

    /**
     * Expects exactly one work item tagged with the worker's class name, and reads its input from
     * the work database on the IO dispatcher.
     */
    private fun inputOf(workerClass: Class<*>) = run {
        waitFor { workManager.getWorkInfosByTag(workerClass.name).get().size == 1 }
        val id = workManager.getWorkInfosByTag(workerClass.name).get().single().id
        runBlocking(Dispatchers.IO) { workManager.workDatabase.workSpecDao().getWorkSpec(id.toString())!!.input }
    }

    /**
     * Runs the worker outside WorkManager with a chosen run-attempt count. The app's worker
     * factory builds it, and the returned Result is what the tests compare.
     */
    private fun <W : ListenableWorker> runWorker(workerClass: Class<W>, input: androidx.work.Data, attempt: Int = 0) =
        TestListenableWorkerBuilder.from(app, workerClass).setInputData(input).setRunAttemptCount(attempt)
            .setWorkerFactory(app.workerFactory).build().startWork().get()

    @Test fun receivedSmsIsReportedAndForwardedByWebhookSlackNtfyAndSms() {
        entryPoint.forwarderDispatchClient().ntfyBaseUrl = "$hooks/ntfy" // never the public ntfy host
        forwarder("webhook", "$hooks/hook")
        forwarder("slack", "$hooks/slack")
        forwarder("ntfy", "topic-1")
        // Four forwarders of different types, all with the primary role, so one SMS should lead to
        // four deliveries.
        forwarder("sms", "+79161234567")
        receiveSms("+79031234567", "Code 1234")

        val received = report("sms:received")
        assertEquals("+79031234567", received.str("phoneNumber"))
        assertEquals("Code 1234", received.str("text"))
        val webhook = Json.parseToJsonElement(hit("/hook").body).jsonObject
        assertEquals("+79031234567", webhook.str("sender"))
        assertEquals("Code 1234", webhook.str("text"))
        assertEquals("SMS from +79031234567: Code 1234", Json.parseToJsonElement(hit("/slack").body).jsonObject.str("text"))
        assertEquals(Hit("/ntfy/topic-1", "SMS from +79031234567", "Code 1234"), hit("/ntfy/topic-1"))

        waitFor { radio.lastSentTextMessageParams != null }
        val sms = radio.lastSentTextMessageParams
        assertEquals("+79161234567", sms.destinationAddress)
        assertEquals("SMS from +79031234567: Code 1234", sms.text)
        // Plays the radio's SENT confirmation: the saved sent intent is broadcast with RESULT_OK,
        // which completes the SMS forwarder's delivery.
        app.sendOrderedBroadcast(shadowOf(sms.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
        waitFor { journal().count { it.outcome == JournalOutcome.FORWARDED } == 4 }
        assertEquals(setOf("webhook", "slack", "ntfy", "sms"), journal().map { it.channel }.toSet())
        // No journal entry may contain the last seven digits of the sender's number.
        assertFalse(journal().any { it.sender.contains("1234567") })
        // The stub must see four fired events, plus an sms-sent event that follows the confirmed
        // SENT broadcast.
        waitFor { cloud.forwarderEvents.count { it.kind == "fired" } == 4 && cloud.forwarderEvents.any { it.kind == "sms-sent" } }
        assertTrue(store.lastMessageAt() > 0)
    }

    @Test fun filteredChangedConfigReceiveOffAndTheJournal() {
        // The pattern ^Code matches only text that begins with Code, so "Hello" is filtered and
        // nothing is posted.
        forwarder("webhook", "$hooks/codes", filter = "^Code")
        receiveSms("+79031234567", "Hello")
        waitFor { journal().any { it.outcome == JournalOutcome.FILTERED } }
        assertTrue(hits.isEmpty())

        // the cloud announces a new forwarder: the cached configuration is dropped
        forwarder("webhook", "$hooks/all")
        // The pause gives the relay time to receive the announcement and drop its cached
        // configuration before the next SMS arrives.
        Thread.sleep(500)
        receiveSms("+79031234567", "Hello again")
        assertEquals("Hello again", Json.parseToJsonElement(hit("/all").body).jsonObject.str("text"))

        // With receive forwarding turned off in the cached setting, neither a report nor a forward
        // happens, and hits stays at the single /all delivery.
        store.setForwardReceivedCached(false)
        receiveSms("+79037654321", "Not forwarded")
        waitFor { journal().any { it.outcome == JournalOutcome.RECEIVE_OFF } }
        assertFalse(cloud.reports.any { it.str("text") == "Not forwarded" })
        assertEquals(1, hits.size)

        val outcomes = listOf(JournalOutcome.RECEIVE_OFF, JournalOutcome.FORWARDED, JournalOutcome.FILTERED)
        assertEquals(outcomes, journal().map { it.outcome })
        // With a limit of 2, the two newest entries are kept.
        assertEquals(outcomes.take(2), journal(limit = 2).map { it.outcome })
        val now = System.currentTimeMillis()
        // An entry a minute older than the retention window is written directly. Purging at now
        // minus the window removes it and leaves the three real entries.
        entryPoint.messageJournal().record(JournalEntry("old", now - MessageJournal.RETENTION_MILLIS - 60_000, "+7***", JournalOutcome.FORWARDED, "webhook", null))
        waitFor { journal().size == 4 }
        runBlocking { entryPoint.messageJournal().purgeOlderThan(now - MessageJournal.RETENTION_MILLIS) }
        assertEquals(outcomes, journal().map { it.outcome })
        runBlocking { entryPoint.messageJournal().clearAll() }
        assertTrue(journal().isEmpty())
    }

    @Test fun failedChannelIsRetriedThenTheFallbackForwarderTakesIt() {
        forwarder("webhook", "$hooks/fail")
        // The primary webhook always fails, and the fallback is only used after the primary's
        // retries run out.
        forwarder("webhook", "$hooks/backup", role = ForwarderDispatchClient.FORWARDER_ROLE_FALLBACK)
        receiveSms("+79031234567", "Ping")
        hit("/fail")
        val input = inputOf(ForwardRetryWorker::class.java)
        assertEquals("$hooks/fail", input.getString(ForwardRetryWorker.KEY_DESTINATION))
        assertFalse("fallback is not dispatched directly", hits.any { it.path == "/backup" })

        // Attempt 0 against /fail asks WorkManager for a retry and does not touch the fallback
        // yet.
        assertEquals(ListenableWorker.Result.retry(), runWorker(ForwardRetryWorker::class.java, input, attempt = 0))
        assertFalse(hits.any { it.path == "/backup" })
        // MAX_ATTEMPTS - 1 is the last attempt, since attempts count from 0. Its failure ends the
        // retries and passes the text to the fallback, which shows up as a /backup hit and as a
        // FORWARDED journal entry carrying the fallback marker in its detail.
        val last = ForwardRetryWorker.MAX_ATTEMPTS - 1
        assertEquals(ListenableWorker.Result.failure(), runWorker(ForwardRetryWorker::class.java, input, attempt = last))
        assertEquals("Ping", Json.parseToJsonElement(hit("/backup").body).jsonObject.str("text"))
        waitFor { journal().any { it.outcome == JournalOutcome.FORWARDED && it.detail.orEmpty().contains("резервный") } }
    }

    @Test fun unknownConfigurationParksTheMessageInThePendingWorker() {
        store.setServerUrl("http://127.0.0.1:1") // no configuration can be fetched, none is stored
        receiveSms("+79031234567", "Parked")
        // The receipt report still reaches the stub even though no forwarding configuration is
        // available.
        report("sms:received")
        val input = inputOf(PendingForwardWorker::class.java)
        assertEquals("Parked", input.getString(PendingForwardWorker.KEY_TEXT))
        waitFor { journal().any { it.outcome == JournalOutcome.QUEUED_OFFLINE } }

        store.setServerUrl(cloud.baseUrl)
        forwarder("webhook", "$hooks/hook")
        // With the server reachable again and a forwarder in place, the parked worker succeeds
        // when run by hand and delivers the parked text.
        assertEquals(ListenableWorker.Result.success(), runWorker(PendingForwardWorker::class.java, input))
        assertEquals("Parked", Json.parseToJsonElement(hit("/hook").body).jsonObject.str("text"))
    }

    @Test fun incomingCallIsReportedAndLetThrough() {
        // The manifest must declare exactly one service for the screening action and protect it
        // with BIND_SCREENING_SERVICE.
        val declared = app.packageManager.queryIntentServices(Intent(CallScreeningService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        assertEquals(IncomingCallScreeningService::class.java.name, declared.single().serviceInfo.name)
        val info = app.packageManager.getServiceInfo(ComponentName(app, IncomingCallScreeningService::class.java), 0)
        assertEquals(Manifest.permission.BIND_SCREENING_SERVICE, info.permission)

        val screening = Robolectric.buildService(IncomingCallScreeningService::class.java).create().get()
        val details = CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", "+79035550000", null))
            .setCallDirection(Call.Details.DIRECTION_INCOMING).build()
        screening.onScreenCall(details)
        assertEquals("+79035550000", report("call:received").str("phoneNumber"))
        // The shadow records the response passed to respondToCall, and both flags being false
        // means the call is neither blocked nor rejected.
        val response = Shadow.extract<ShadowCallScreeningService>(screening).lastRespondToCallInput.get().callResponse
        assertFalse(response.disallowCall)
        assertFalse(response.rejectCall)
    }
}
