/*
 * Drives the phone's relay link end to end against CloudStub. The relay, outgoing-SMS handler,
 * sender, ledger and buffer are real objects built by hand as fields and started through
 * ForegroundServiceLogic.start once pairing has filled the token store. Each test pushes frames
 * from the cloud side and reads the phone's answers back from cloud.reports. The SmsManager shadow
 * for subscription 1 acts as the radio: a test waits for a send to reach it, then fires the
 * captured SENT or DELIVERED PendingIntent with a chosen result code.
 */
package app.torvador.gateway.relay

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import app.torvador.cloudstub.CloudStub
import app.torvador.gateway.di.SmsSenderOutgoingSmsApiAdapter
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.sms.MultiSimSelector
import app.torvador.gateway.sms.SmsModule
import app.torvador.gateway.sms.SmsSender
import app.torvador.gateway.sms.internal.AndroidSmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import app.torvador.gateway.sms.routing.OperatorRouter
import java.lang.reflect.Proxy
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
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
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The relay link wired from the real classes as Hilt would, started through ForegroundServiceLogic
 * (the service's code path), against the cloud stand-in; the test plays the radio (SmsManager shadow).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RelayLinkTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The stub is started during construction, so cloud.baseUrl already exists when the store on
     * the next line is pointed at it.
     */
    private val cloud = CloudStub(0).start()
    /**
     * Every client built from this store, including the relay and the API client in the first
     * test, talks to the stub through this URL.
     */
    private val store = DeviceTokenStore(context).apply { setServerUrl(cloud.baseUrl) }
    private val ledger = PrefsSentSmsLedger.from(context)
    private val http = SmsModule.provideHttpClient()
    /**
     * The same ledger instance is passed to the handler below; the first test reads its
     * "w:"-prefixed entry after a send.
     */
    private val relay = RelayClient(context, store, Dispatchers.IO, http, ledger)
    private val registry = OutgoingSmsRegistry()
    private val buffer = OutgoingSmsBuffer(context)
    private val selector = MultiSimSelector(context)
    private val routing = SmsModule.provideRoutingApi(http, SmsModule.provideRoutingConfig(store), SmsModule.provideDeviceTokenProvider(store))
    private val sender = SmsSender(context, selector, AndroidSmsDispatcher(), SmsSendTracker(), OperatorRouter(routing, selector))
    /**
     * Any call on this proxy throws with the method name, so a test that reaches the scheduled-SMS
     * path fails at once instead of silently storing rows.
     */
    private val scheduledStore = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ScheduledSmsStore::class.java)) { _, m, _ ->
        error("scheduled store not used here: ${m.name}")
    } as ScheduledSmsStore
    private val handler = OutgoingSmsHandler(
        relay, SmsSenderOutgoingSmsApiAdapter(sender, selector, store), registry, buffer, SendPacer(store), ledger,
        ScheduledSmsScheduler(context, scheduledStore, ScheduledSmsNotifier(context)),
    )
    /**
     * A getter, so each use fetches the shadow for subscription 1, the only active subscription
     * that pairAndStart sets up.
     */
    private val radio get() = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))

    @Before fun pairAndStart() {
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        // A single active subscription with id 1 in slot 0, matching the SmsManager that radio
        // shadows.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
        )
        // Gives every test a null starting point, so the waits on lastSentTextMessageParams only
        // see this test's own sends.
        radio.clearLastSentTextMessageParams()
        // The cast throws if pairing returns anything but Success, which stops setup before the
        // link is started.
        val paired = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
        store.setToken(paired.deviceToken)
        store.setDeviceId(paired.deviceId)
        // The lifetime in seconds becomes an absolute deadline in milliseconds; a lifetime of 3600
        // gives now plus 3,600,000 ms.
        store.setAuthJwt(paired.accessToken, System.currentTimeMillis() + paired.expiresInSeconds * 1000)
        ForegroundServiceLogic.start(context, relay, handler, buffer, registry)
        // Blocks until the stub sees the relay link, then checks that exactly the paired device is
        // connected.
        assertTrue("relay link open", runBlocking { cloud.awaitRelay() })
        assertEquals(setOf(paired.deviceId), cloud.connectedDevices)
    }

    @After fun stopAll() {
        // The phone side is stopped before the server is shut down.
        ForegroundServiceLogic.stop(relay, handler, buffer)
        cloud.stop()
    }

    /**
     * Polls check every 10 ms and idles the main looper each round so posted broadcasts and
     * callbacks can run; the last assertTrue evaluates check once more, so a timeout fails the
     * test.
     */
    private fun waitFor(timeoutMs: Long = 10_000, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(check())
    }

    /**
     * Yields null when the key is missing or holds an object or array rather than a primitive.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.content
    private fun JsonObject.payload() = this["payload"]!!.jsonObject

    /** Waits for the [n]th frame from the phone that [match] accepts and returns it. */
    private fun report(n: Int = 1, match: (JsonObject) -> Boolean): JsonObject {
        // Counts matching frames until there are n of them, then returns the nth in arrival order,
        // so n = 2 reaches a second answer to the same request.
        waitFor { cloud.reports.count(match) >= n }
        return cloud.reports.filter(match)[n - 1]
    }

    private fun smsSent(requestId: String, n: Int = 1) =
        report(n) { it.str("type") == "sms:sent" && it["payload"]?.jsonObject?.str("requestId") == requestId }.payload()

    /**
     * Fails the test if the stub could not send the frame over the open link.
     */
    private fun frame(json: String) = assertTrue(runBlocking { cloud.sendFrame(json) })

    private fun sendFrame(requestId: String, phone: String, text: String) =
        """{"type":"sms:send","payload":{"requestId":"$requestId","phoneNumber":"$phone","text":"$text"}}"""

    /** The radio's part: the SENT (or DELIVERED) broadcast with its result code. */
    private fun radioResult(intent: PendingIntent, resultCode: Int = Activity.RESULT_OK) {
        context.sendOrderedBroadcast(shadowOf(intent).savedIntent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Follows one request from the cloud API to the radio, through the SENT result, a replay of
     * the same requestId, the later DELIVERED result, and finally a stop that clears the buffer.
     */
    @Test fun smsSendReachesTheRadioIsReportedSentOnceAndDeliveredLater() {
        // the account sends through the cloud, which relays an sms:send frame over the link
        val client = TorvaDorApiClient(store.serverUrl(), store.authJwt())
        runBlocking { client.sendMessage("+79161234567", "Hello").getOrThrow() }
        // single() also asserts that the cloud recorded exactly one message.
        val requestId = cloud.messages.single().requestId!!
        waitFor { radio.lastSentTextMessageParams != null }
        val params = radio.lastSentTextMessageParams
        assertEquals("+79161234567", params.destinationAddress)
        assertEquals("Hello", params.text)
        radioResult(params.sentIntent)
        val sent = smsSent(requestId)
        assertEquals("sent", sent.str("status"))
        // The expected -1 is the value of Activity.RESULT_OK, the code radioResult sent by
        // default.
        assertEquals(-1, sent["errorCode"]!!.jsonPrimitive.int)
        waitFor { cloud.messages.single().status == "sent" }
        assertTrue(ledger.findSent("w:$requestId") != null)

        // the same requestId again: answered from the dedup cache, no second SMS
        radio.clearLastSentTextMessageParams()
        frame(sendFrame(requestId, "+79161234567", "Hello"))
        // n = 2 because the first sms:sent for this requestId is still in cloud.reports.
        assertEquals("sent", smsSent(requestId, n = 2).str("status"))
        assertNull(radio.lastSentTextMessageParams)

        // DELIVERED from the radio, handed to SmsResultLogic as SmsResultReceiver does (the receiver
        // itself resolves its collaborators through the Hilt entry point, absent without the Hilt app);
        // a fresh registry stands for a restarted process: the persisted buffer resolves the radio id
        val delivered = shadowOf(params.deliveryIntent).savedIntent
        assertEquals(SmsResultReceiver.ACTION_DELIVERED, delivered.action)
        val radioId = delivered.getStringExtra(SmsResultReceiver.EXTRA_REQUEST_ID)!!
        // The new, empty registry knows no radio ids, so the requestId can only be found again
        // through the buffer entry saved at send time.
        SmsResultLogic.handle(delivered, OutgoingSmsRegistry(), relay, buffer)
        val report = report { it.str("type") == "delivery_status" && it.str("messageId") == requestId }
        assertEquals("delivered", report.str("status"))
        waitFor { cloud.messages.single().status == "delivered" }
        // null here shows the DELIVERED handling already took the entry out of the buffer.
        assertNull("buffer entry consumed", buffer.consumeOutgoing(radioId))

        // stopping the service clears the buffer: a later start restores nothing
        buffer.saveOutgoing("radio-x", "relay-x")
        ForegroundServiceLogic.stop(relay, handler, buffer)
        // A fresh registry restored after stop must hold zero entries, so the radio-x entry saved
        // just before was cleared.
        OutgoingSmsRegistry().also { buffer.restoreInto(it) }.let { assertEquals(0, it.size()) }
    }

    @Test fun invalidNumberLegacySendSmsAndStatusQueryAreAnswered() {
        // invalid number: failed 1001, the radio is not touched
        frame(sendFrame("bad-1", "12345", "Hi"))
        val failed = smsSent("bad-1")
        assertEquals("failed", failed.str("status"))
        // An invalid number such as "12345" is answered with status failed and error code 1001.
        assertEquals(1001, failed["errorCode"]!!.jsonPrimitive.int)

        // legacy send_sms: answered by delivery_status
        frame("""{"type":"send_sms","messageId":"legacy-1","to":"+79161234567","message":"Legacy"}""")
        waitFor { radio.lastSentTextMessageParams != null }
        assertEquals("Legacy", radio.lastSentTextMessageParams.text)
        radioResult(radio.lastSentTextMessageParams.sentIntent)
        val legacy = report { it.str("type") == "delivery_status" && it.str("messageId") == "legacy-1" }
        assertEquals("sent", legacy.str("status"))

        // a text that is a control word is still a send
        radio.clearLastSentTextMessageParams()
        // The text "ping" must still reach the radio as a normal SMS.
        frame("""{"type":"send_sms","messageId":"legacy-2","to":"+79161234567","message":"ping"}""")
        waitFor { radio.lastSentTextMessageParams != null }
        assertEquals("ping", radio.lastSentTextMessageParams.text)

        // status query: answered from the sent-SMS ledger
        frame("""{"type":"sms:status_query","payload":{"queryId":"q1","requestIds":["legacy-1","bad-1","never"]}}""")
        val reply = report { it.str("type") == "sms:status_reply" }
        assertEquals("q1", reply.str("queryId"))
        val statuses = reply["statuses"]!!.jsonObject.mapValues { it.value.jsonPrimitive.content }
        // legacy-1 reads sent, while bad-1, rejected before sending, and never, an id never seen,
        // both read unknown.
        assertEquals(mapOf("legacy-1" to "sent", "bad-1" to "unknown", "never" to "unknown"), statuses)
    }

    /**
     * legacy-3 reaches the radio, but its SENT result is never fired before the handler is stopped
     * and restarted; legacy-3 and legacy-4 are then resent, and no delivery_status for legacy-3
     * may appear.
     */
    @Test fun aLegacySendCancelledByStopIsNeitherReportedNorReplayedAsFailed() {
        frame("""{"type":"send_sms","messageId":"legacy-3","to":"+79161234567","message":"Hi"}""")
        waitFor { radio.lastSentTextMessageParams != null }
        handler.stop()
        handler.start()
        // Frames sent before the restarted handler subscribes could be missed, so the test waits
        // first.
        Thread.sleep(300) // the new consumer subscribes
        radio.clearLastSentTextMessageParams()
        frame("""{"type":"send_sms","messageId":"legacy-3","to":"+79161234567","message":"Hi"}""")
        frame("""{"type":"send_sms","messageId":"legacy-4","to":"+79161234567","message":"After"}""")
        waitFor { radio.lastSentTextMessageParams?.text == "After" }
        // Leaves time for any late report about legacy-3 to reach the cloud before the assertion.
        Thread.sleep(500)
        assertTrue(cloud.reports.none { it.str("type") == "delivery_status" && it.str("messageId") == "legacy-3" })
    }

    /**
     * After a plain drop the client reconnects and returns to Connected; after a close with code
     * 4001 it goes to Disconnected and makes no third connect.
     */
    @Test fun linkRedialsAfterADropAndStopsOnA4xxxClose() {
        assertEquals(1, cloud.relayConnectCount)
        cloud.dropRelay()
        waitFor { cloud.relayConnectCount == 2 && cloud.connectedDevices.isNotEmpty() }
        waitFor { relay.connectionState.value is RelayClient.ConnectionState.Connected }

        cloud.closeRelay(4001, "device revoked")
        waitFor { relay.connectionState.value == RelayClient.ConnectionState.Disconnected }
        Thread.sleep(3_000) // longer than the first backoffs (about 1 s and 2 s)
        assertEquals(2, cloud.relayConnectCount)
        assertTrue(cloud.connectedDevices.isEmpty())
    }
}
