/*
 * Runs RelayForegroundService inside the real application, linked to the local cloud server and
 * serving its own HTTP API, with Robolectric's SmsManager shadow playing the radio. One test
 * pairs, starts the service and pushes schedule and cancel frames through the cloud, watching the
 * ScheduledSms store, then checks that the force-stop recovery receiver starts the service again.
 * The HTTP tests pick a free port and pass it through a system property before the service is
 * built. They send requests on a background pool through call while the test thread answers each
 * SMS in radioSends by broadcasting its sent PendingIntent with RESULT_OK. waitFor from
 * AppTestBase drains the main looper between checks.
 */
package app.torvador.gateway

import android.Manifest
import app.torvador.cloudstub.CloudStub
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.server.auth.CredentialsStore
import android.app.Activity
import android.content.Intent
import app.torvador.gateway.relay.RelayForceStopRecoveryReceiver
import app.torvador.gateway.relay.ScheduledSmsEntryPoint
import dagger.hilt.android.EntryPointAccessors
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import app.torvador.gateway.server.routes.smsru.SmsRuCredentialsStore
import java.net.HttpURLConnection
import java.util.concurrent.CompletableFuture
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import java.net.ServerSocket
import java.net.URL
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The gateway as the phone runs it: the Hilt app, then the relay service with the HTTP API. */
class GatewayRunTest : AppTestBase() {
    /**
     * A cloud server for this test instance, stopped after each test.
     */
    private val cloud = CloudStub(0).start()

    @After fun stop() = cloud.stop()

    /**
     * Synchronous request that returns only the status code; auth is a user:password pair sent as
     * HTTP Basic, base64-encoded.
     */
    private fun get(url: String, auth: String? = null): Int =
        (URL(url).openConnection() as HttpURLConnection).run {
            auth?.let { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
            // Reading responseCode performs the request; the connection is closed before the code
            // is returned.
            responseCode.also { disconnect() }
        }

    @Test fun cloudScheduleFramesReachTheSchedulerAndRecoveryRestartsTheRelay() {
        val app = RuntimeEnvironment.getApplication() as TorvaDorApplication
        // The cast fails the test if the cloud rejects the pairing code.
        val paired = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
        // Only the server URL and device token are stored here, and the test expects the service
        // to link to the cloud with these alone.
        DeviceTokenStore(app).apply { setServerUrl(cloud.baseUrl); setToken(paired.deviceToken) }
        // The store is taken from the Hilt graph through an entry point, the same binding the
        // app's code receives.
        val store = EntryPointAccessors.fromApplication(app, ScheduledSmsEntryPoint::class.java).scheduledSmsStore()
        // startCommand(0, 1) delivers the first start request with flags 0 and start id 1.
        val service = Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1)
        try {
            // Frames are pushed only after the cloud lists this device as connected, so they reach
            // the relay's link.
            waitFor { cloud.connectedDevices.contains(paired.deviceId) }
            // One hour ahead, so the SMS cannot come due during the test.
            val sendAt = System.currentTimeMillis() + 3_600_000
            runBlocking { cloud.sendFrame("""{"type":"sms:schedule","payload":{"id":"s-1","phoneNumber":"+79161234567","text":"Later","sendAt":$sendAt}}""") }
            // A scheduledAt equal to the frame's sendAt shows that the frame reached the store
            // with its time intact.
            waitFor { runBlocking { store.get("s-1") }?.scheduledAt == sendAt }
            runBlocking { cloud.sendFrame("""{"type":"sms:schedule:cancel","payload":{"id":"s-1"}}""") }
            // The cancel frame carries the same id and must remove the entry, so get returns null.
            waitFor { runBlocking { store.get("s-1") } == null }
        } finally {
            // Destroyed in finally so the service and its link stop even when a wait fails.
            service.destroy()
        }
        // The force-stop recovery alarm's receiver starts the relay again while paired and enabled.
        while (shadowOf(app).nextStartedService != null) Unit
        // The started-service queue is emptied first, so the next read sees only what the receiver
        // starts; the receiver is called directly with an empty intent, as the recovery alarm
        // would.
        RelayForceStopRecoveryReceiver().onReceive(app, Intent())
        assertEquals(RelayForegroundService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
    }

    /** An HTTP call on another thread (the server waits for the radio, which the test plays here). */
    private fun call(method: String, url: String, auth: String?, json: String? = null) = CompletableFuture.supplyAsync {
        (URL(url).openConnection() as HttpURLConnection).run {
            // Runs on CompletableFuture's common pool, leaving the test thread free to play the
            // radio; the method is set before any body is written.
            requestMethod = method
            auth?.let { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
            // With a JSON body, doOutput is set and the body is written and closed before the
            // response is read.
            json?.let { doOutput = true; setRequestProperty("Content-Type", "application/json"); outputStream.use { o -> o.write(it.toByteArray()) } }
            // Responses with status 400 or above have their body on errorStream, and the others on
            // inputStream; the result pairs the status with the whole body text.
            val body = (if (responseCode < 400) inputStream else errorStream).bufferedReader().readText()
            responseCode to body
        }
    }

    /** Waits for the next SMS on SIM 1's radio, answers it as sent, and gives its text. */
    private fun radioSends(): String {
        // Only subscription 1's SmsManager is watched, matching the single SIM with id 1 that the
        // HTTP test registers.
        val radio = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
        // Cleared first so the wait sees a new message, not the one left from the previous send.
        radio.clearLastSentTextMessageParams()
        waitFor { radio.lastSentTextMessageParams != null }
        val params = radio.lastSentTextMessageParams
        // An ordered broadcast of the saved sent intent with RESULT_OK tells the app's receiver
        // the radio sent it.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(
            shadowOf(params.sentIntent).savedIntent, null, null, null, Activity.RESULT_OK, null, null,
        )
        return params.text
    }

    private fun <T> CompletableFuture<T>.done(): T {
        // Polls isDone through waitFor, which keeps the main looper running meanwhile; get then
        // returns at once, or rethrows the request's failure.
        waitFor { isDone }
        return get()
    }

    @Test fun httpApiAndSmsRuApiSendThroughTheRadio() {
        // Installed before any credential store is created.
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication() as TorvaDorApplication
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
        )
        // What the server logs at its first start: the generated password and the sms.ru api_id.
        val (user, password) = CredentialsStore(app).ensureInitialized()
        val auth = "$user:$password"
        val apiId = SmsRuCredentialsStore(app).ensureApiId()
        // Opens a socket on port 0 to learn a free port, then closes it so the server can bind it.
        val port = ServerSocket(0).use { it.localPort }
        // Set before the service is built, since the service takes its port from this property.
        System.setProperty(RelayForegroundService.SERVER_PORT_PROPERTY, port.toString())
        val base = "http://127.0.0.1:$port"
        val service = Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1)
        try {
            // runCatching turns a refused connection while the server is still starting into
            // false, so polling continues until health returns 200.
            waitFor { runCatching { get("$base/v1/health") == 200 }.getOrDefault(false) }
            // The request waits for the radio's answer, so it is started asynchronously while
            // radioSends answers the radio.
            val sent = call("POST", "$base/v1/messages", auth, """{"phoneNumbers":["+79161234567"],"textMessage":{"text":"Hi"}}""")
            assertEquals("Hi", radioSends())
            val (status, body) = sent.done()
            assertEquals(202, status)
            // The message id is the first entry of messageIds in the JSON reply, taken by regex.
            val id = Regex(""""messageIds":\["([^"]+)"""").find(body)!!.groupValues[1]
            assertTrue(call("GET", "$base/v1/messages/$id", auth).done().second.contains(""""status":"sent""""))
            assertTrue(call("GET", "$base/v1/messages", auth).done().second.contains(id))
            // 400 characters exceed one SMS, and the test expects the app to send them as a
            // multipart message of 3 parts.
            val long = call("POST", "$base/v1/messages", auth, """{"phoneNumbers":["+79161234567"],"textMessage":{"text":"${"x".repeat(400)}"}}""")
            val radio = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1))
            waitFor { radio.lastSentMultipartTextMessageParams != null }
            // Each part's sent intent is answered in turn, draining the looper after each so that
            // one ordered broadcast ends before the next begins.
            radio.lastSentMultipartTextMessageParams.sentIntents.forEach {
                app.sendOrderedBroadcast(shadowOf(it).savedIntent, null, null, null, Activity.RESULT_OK, null, null)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertTrue(long.done().second.contains(""""parts":3"""))

            val created = call("POST", "$base/v1/templates", auth, """{"name":"otp","text":"Code {{code}}"}""").done()
            // Template ids come back as numbers, hence the digits-only pattern.
            val templateId = Regex(""""id":(\d+)""").find(created.second)!!.groupValues[1]
            // The variables map fills {{code}}, so the radio must see the text Code 42.
            val templated = call("POST", "$base/v1/templates/$templateId/send", auth, """{"phoneNumbers":["+79161234567"],"variables":{"code":"42"}}""")
            assertEquals("Code 42", radioSends())
            assertTrue(templated.done().first in 200..299)

            // This sms.ru-style endpoint takes api_id in the query instead of Basic auth; the
            // leading + is sent as %2B so it is not read as a space.
            val smsRu = call("GET", "$base/sms/send?api_id=$apiId&to=%2B79161234567&msg=Hello&json=1", null)
            assertEquals("Hello", radioSends())
            assertTrue(smsRu.done().second.contains(""""status":"OK""""))
            // A wrong api_id must produce an ERROR body rather than a send.
            assertTrue(call("GET", "$base/sms/send?api_id=wrong&to=79161234567&msg=Hello&json=1", null).done().second.contains("ERROR"))
        } finally {
            service.destroy()
        }
    }

    @Test fun relayServiceLinksToTheCloudAndServesTheHttpApi() {
        AndroidKeyStoreStandIn.install()
        val app = RuntimeEnvironment.getApplication() as TorvaDorApplication
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.READ_PHONE_STATE)
        val paired = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
        DeviceTokenStore(app).apply {
            setServerUrl(cloud.baseUrl)
            setToken(paired.deviceToken)
            setDeviceId(paired.deviceId)
        }
        val port = ServerSocket(0).use { it.localPort }
        System.setProperty(RelayForegroundService.SERVER_PORT_PROPERTY, port.toString())
        // The first start logs the generated password; the test sets its own through the store's check.
        val service = Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1)
        try {
            waitFor { cloud.connectedDevices.contains(paired.deviceId) }
            assertEquals(200, get("http://127.0.0.1:$port/v1/health"))
            // Without credentials the messages API answers 401, while health stays open.
            assertEquals(401, get("http://127.0.0.1:$port/v1/messages"))
            // The service's first start has already generated the password, so this later call
            // returns an empty one.
            assertTrue(CredentialsStore(app).ensureInitialized().second.isEmpty())
        } finally {
            service.destroy()
        }
        // After destroy, the cloud must see the device go, showing that the service closes its
        // link when it stops.
        waitFor { !cloud.connectedDevices.contains(paired.deviceId) }
    }
}
