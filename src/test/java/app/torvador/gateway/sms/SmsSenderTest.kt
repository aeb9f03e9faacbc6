/*
 * Tests SmsSender against Robolectric's SmsManager shadows for two fake SIMs, with subscription
 * ids 1 and 2 in slots 0 and 1. Each send runs on an IO coroutine while the test thread idles the
 * main looper. The test waits until a shadow records the outgoing message, then plays the SENT
 * broadcast with a chosen result code so the send can finish as a CoreResult. Routing cases swap
 * in a RoutingApi whose detection fails but whose cached routes are fixed, or a real client built
 * by SmsModule against a started CloudStub after pairing.
 */
package app.torvador.gateway.sms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import app.torvador.cloudstub.CloudStub
import app.torvador.cloudstub.Sim
import app.torvador.gateway.core.CoreResult
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.sms.internal.AndroidSmsDispatcher
import app.torvador.gateway.sms.internal.SmsSendTracker
import app.torvador.gateway.sms.routing.DefCodeLookup
import app.torvador.gateway.sms.routing.DeviceTokenProvider
import app.torvador.gateway.sms.routing.OperatorRouter
import app.torvador.gateway.sms.routing.RoutingApi
import app.torvador.gateway.sms.routing.RoutingConfig
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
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
 * SmsSender against Robolectric's SmsManager shadow; the test plays the radio's SENT broadcast.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmsSenderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The same selector instance is handed to both SmsSender and OperatorRouter in sender().
     */
    private val selector = MultiSimSelector(context)
    /** The radio of one SIM (SmsManager instances are kept per subscription). */
    private fun radio(subId: Int) = shadowOf(SmsManager.getSmsManagerForSubscriptionId(subId))
    /**
     * Subscription 1 is the first active SIM, which sends without an explicit subscription or
     * route end up on.
     */
    private val smsShadow get() = radio(1)

    /**
     * Runs before each test, so every test starts with both permissions and two active SIMs; the
     * last test revokes READ_PHONE_STATE to reach the platform fallback.
     */
    @Before fun grantAndAddSims() {
        shadowOf(context).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        val subs = context.getSystemService(SubscriptionManager::class.java)
        // Only ids 1 and 2 exist, which is why sentSubscription checks just these two radios.
        shadowOf(subs).setActiveSubscriptionInfoList(listOf(sim(1, 0), sim(2, 1)))
    }

    private fun sim(id: Int, slot: Int): SubscriptionInfo =
        SubscriptionInfoBuilder.newBuilder().setId(id).setSimSlotIndex(slot).buildSubscriptionInfo()

    /**
     * With detection failing and no cached routes, the sender falls back to the explicit
     * subscription or the first active SIM.
     */
    private fun sender(routing: RoutingApi = failingRouting(simRoutes = emptyList())) =
        SmsSender(context, selector, AndroidSmsDispatcher(), SmsSendTracker(), OperatorRouter(routing, selector))

    /**
     * detect always fails while simRoutes succeeds with the given list, so the router has to take
     * the operator from the DEF code and match it against these routes.
     */
    private fun failingRouting(simRoutes: List<RoutingApi.SimRoute>) = object : RoutingApi {
        override suspend fun detect(phone: String) = CoreResult.Failure(IllegalStateException("routing down"))
        override suspend fun simRoutes() = CoreResult.Success(simRoutes)
    }

    /**
     * The sender's callbacks run on the main looper, which Robolectric only advances when idled,
     * so this idles it every 5 ms for up to 10 s. If the deadline passes first, getCompleted
     * throws IllegalStateException and the test fails.
     */
    private fun <T> Deferred<T>.awaitOnMain(): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (!isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return getCompleted()
    }

    /**
     * Same polling loop as awaitOnMain; the final assertTrue turns a timeout into an assertion
     * failure.
     */
    private fun waitFor(check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!check() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(check())
    }

    /** The radio's part: the SENT broadcast with its result code. */
    private fun radioSent(intent: PendingIntent, resultCode: Int) {
        // The intent saved in the PendingIntent shadow is the one the sender registered for;
        // passing resultCode as the ordered broadcast's initial code is how the receiver sees the
        // radio's result. Idling afterwards lets the receiver run before this returns.
        context.sendOrderedBroadcast(shadowOf(intent).savedIntent, null, null, null, resultCode, null, null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun send(sender: SmsSender, phone: String, text: String, subId: Int = -1) =
        GlobalScope.async(Dispatchers.IO) { sender.sendSms(phone, text, subId, 5_000) }

    /**
     * "Hello" fits one SMS and goes through sendTextMessage; 400 characters are split by the
     * sender and go through sendMultipartTextMessage.
     */
    @Test fun onePartAndMultipartReachTheRadioAndSucceedAfterSent() {
        val sender = sender()
        val single = send(sender, "+79161234567", "Hello")
        waitFor { smsShadow.lastSentTextMessageParams != null }
        assertEquals("+79161234567", smsShadow.lastSentTextMessageParams.destinationAddress)
        assertEquals("Hello", smsShadow.lastSentTextMessageParams.text)
        radioSent(smsShadow.lastSentTextMessageParams.sentIntent, Activity.RESULT_OK)
        val ok = single.awaitOnMain() as CoreResult.Success
        assertEquals(1, ok.value.parts)

        val long = "x".repeat(400)
        val multi = send(sender, "+79161234567", long)
        waitFor { smsShadow.lastSentMultipartTextMessageParams != null }
        val params = smsShadow.lastSentMultipartTextMessageParams
        // Joining the parts must give back the original text, so the split loses nothing.
        assertEquals(long, params.parts.joinToString(""))
        // Each part has its own SENT intent, and every one has to report before the send
        // completes.
        params.sentIntents.forEach { radioSent(it, Activity.RESULT_OK) }
        assertEquals(params.parts.size, (multi.awaitOnMain() as CoreResult.Success).value.parts)
    }

    /**
     * The first part succeeds and the second is refused, so the whole send fails with the second
     * part's code.
     */
    @Test fun aMultipartSendWithALaterPartRefusedFails() {
        val pending = send(sender(), "+79161234567", "x".repeat(400))
        waitFor { smsShadow.lastSentMultipartTextMessageParams != null }
        val sent = smsShadow.lastSentMultipartTextMessageParams.sentIntents
        radioSent(sent[0], Activity.RESULT_OK)
        radioSent(sent[1], SmsManager.RESULT_ERROR_NO_SERVICE)
        val error = (pending.awaitOnMain() as CoreResult.Failure).error as SmsSendError.RadioRefused
        assertEquals(SmsManager.RESULT_ERROR_NO_SERVICE, error.errorCode)
    }

    @Test fun refusedSentCodeIsRadioRefusedWithItsCode() {
        val pending = send(sender(), "+79161234567", "Hi")
        waitFor { smsShadow.lastSentTextMessageParams != null }
        radioSent(smsShadow.lastSentTextMessageParams.sentIntent, SmsManager.RESULT_ERROR_NO_SERVICE)
        val error = (pending.awaitOnMain() as CoreResult.Failure).error as SmsSendError.RadioRefused
        assertEquals(SmsManager.RESULT_ERROR_NO_SERVICE, error.errorCode)
        assertTrue(error.message!!.endsWith("(${SmsManager.RESULT_ERROR_NO_SERVICE})"))
    }

    /**
     * "12345" is rejected as InvalidPhone and "" as EmptyText, and the null shadow params show
     * neither reached the radio.
     */
    @Test fun invalidNumberAndEmptyTextAreRefusedBeforeTheRadio() {
        val sender = sender()
        assertTrue((send(sender, "12345", "Hi").awaitOnMain() as CoreResult.Failure).error is SmsSendError.InvalidPhone)
        assertTrue((send(sender, "+79161234567", "").awaitOnMain() as CoreResult.Failure).error is SmsSendError.EmptyText)
        assertNull(smsShadow.lastSentTextMessageParams)
    }

    /**
     * Both radios are cleared first so that single finds exactly one radio used; it throws if both
     * or neither were. The result's subscriptionId must match the radio that got the message.
     */
    private fun sentSubscription(sender: SmsSender, phone: String, subId: Int = -1): Int {
        listOf(1, 2).forEach { radio(it).clearLastSentTextMessageParams() }
        val pending = send(sender, phone, "Hi", subId)
        waitFor { listOf(1, 2).any { radio(it).lastSentTextMessageParams != null } }
        val used = listOf(1, 2).single { radio(it).lastSentTextMessageParams != null }
        radioSent(radio(used).lastSentTextMessageParams.sentIntent, Activity.RESULT_OK)
        assertEquals(used, (pending.awaitOnMain() as CoreResult.Success).value.subscriptionId)
        return used
    }

    @Test fun simChosenExplicitlyByRoutesAndByDefCodeFallback() {
        // explicit subscription, and the first active SIM without one
        assertEquals(2, sentSubscription(sender(), "+79161234567", subId = 2))
        assertEquals(1, sentSubscription(sender(), "+79161234567"))

        // the routing API's routes, through the cloud stand-in
        val cloud = CloudStub(0).start()
        try {
            // Pairing consumes the stub's current code; the returned device token later serves as
            // the bearer for the routing client.
            val paired = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
            // The stub's prefix table gives "mts" for +7910…, so this SIM in slot 1 with
            // subscription 2 is the route that matches, instead of the default subscription 1.
            cloud.putSim(Sim(paired.deviceId, slot = 1, name = "SIM 2", subscriptionId = 2, operator = "mts"))
            val token = paired.deviceToken
            val api = SmsModule.provideRoutingApi(SmsModule.provideHttpClient(), RoutingConfig(cloud.baseUrl),
                object : DeviceTokenProvider { override suspend fun currentToken() = token })
            assertEquals(2, sentSubscription(sender(api), "+79101234567"))
        } finally {
            cloud.stop()
        }

        // routing API down: the operator comes from the DEF code (916 is MTS), the route from the cache
        val route = RoutingApi.SimRoute("r", 1, 2, DefCodeLookup.Operator.MTS, "+79160000000")
        // Detection fails here, so only the DEF code of the number links it to this cached route,
        // which names subscription 2.
        assertEquals(2, sentSubscription(sender(failingRouting(listOf(route))), "+79161234567"))

        // no default SMS SIM and no READ_PHONE_STATE: no SecurityException, the send goes to the platform's
        // default SmsManager (which has no SMS service behind it under Robolectric)
        shadowOf(context).denyPermissions(Manifest.permission.READ_PHONE_STATE)
        // Both the context permission and the SubscriptionManager shadow flag are turned off, so
        // the sender cannot read the default SMS subscription.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setReadPhoneStatePermission(false)
        val fallback = send(sender(), "+79161234567", "Hi").awaitOnMain() as CoreResult.Failure
        // The failure carries the platform's UnsupportedOperationException rather than an
        // SmsSendError.
        assertEquals("Sms is not supported", (fallback.error as UnsupportedOperationException).message)
    }
}
