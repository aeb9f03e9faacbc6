/*
 * Tests the gateway's HTTP server under Robolectric: Ktor's test host serves the app's plugins and
 * routes over the real Room database, credential stores and SIM selector. gateway() installs
 * content negotiation with status pages, call logging, CORS and basic auth. It puts the context
 * and the sms.ru credential store into application attributes, then mounts the native /v1 routes
 * behind basic auth and the health and sms.ru routes outside it. Requests go through the test
 * client with the generated user and password, or with the sms.ru api_id. Each test then checks
 * the status and JSON fields, and in some cases the rows the repositories hold. One test adds a
 * real CIO server to receive a webhook call.
 */
package app.torvador.gateway.server

import android.Manifest
import android.app.Application
import android.telephony.SubscriptionManager
import androidx.test.core.app.ApplicationProvider
import app.torvador.gateway.data.DataModule
import app.torvador.gateway.data.entity.MessageEntity
import app.torvador.gateway.data.repository.ForwarderRepository
import app.torvador.gateway.data.repository.MessageRepository
import app.torvador.gateway.data.repository.RuleRepository
import app.torvador.gateway.data.repository.WebhookRepository
import app.torvador.gateway.server.auth.CredentialsStore
import app.torvador.gateway.server.auth.installBasicAuth
import app.torvador.gateway.server.dto.HealthDto
import app.torvador.gateway.server.plugins.installCallLogging
import app.torvador.gateway.server.plugins.installContentAndStatusPages
import app.torvador.gateway.server.plugins.installCors
import app.torvador.gateway.server.ratelimit.RateLimiter
import app.torvador.gateway.server.routes.native_.HealthContextKey
import app.torvador.gateway.server.routes.native_.deviceRoutes
import app.torvador.gateway.server.routes.native_.forwarderRoutes
import app.torvador.gateway.server.routes.native_.healthRoutes
import app.torvador.gateway.server.routes.native_.ruleRoutes
import app.torvador.gateway.server.routes.native_.webhookRoutes
import app.torvador.gateway.server.routes.smsru.SmsRuAuthKey
import app.torvador.gateway.server.routes.smsru.SmsRuCredentialsStore
import app.torvador.gateway.server.routes.smsru.smsRuAuthCheckRoute
import app.torvador.gateway.server.routes.smsru.smsRuBalanceRoute
import app.torvador.gateway.server.routes.smsru.smsRuCallbackRoute
import app.torvador.gateway.server.routes.smsru.smsRuCostRoute
import app.torvador.gateway.server.routes.smsru.smsRuLimitRoute
import app.torvador.gateway.server.routes.smsru.smsRuSendersRoute
import app.torvador.gateway.server.routes.smsru.smsRuStatusRoute
import app.torvador.gateway.sms.MultiSimSelector
import io.ktor.client.request.basicAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.application.call
import io.ktor.server.auth.authenticate
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.testing.ApplicationTestBuilder
import io.ktor.server.testing.testApplication
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/**
 * The server's plugins and routes over the app's real database and stores, through Ktor's test
 * host. Until SmsSender compiles (so do GatewayServices and Application.module), [gateway] wires
 * the same plugins, attributes and routes as module() does, without the routes that send SMS.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerApiTest {
    /**
     * Every field is built again for each test instance, so each test gets its own database,
     * stores and generated credentials.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = DataModule.provideDatabase(context)
    private val messages = MessageRepository(DataModule.provideMessageDao(db))
    private val webhooks = WebhookRepository(DataModule.provideWebhookDao(db))
    private val forwarders = ForwarderRepository(DataModule.provideForwarderDao(db))
    private val rules = RuleRepository(DataModule.provideRuleDao(db))
    private val credentials = CredentialsStore(context)
    /**
     * ensureInitialized returns a (user, password) pair. Here it is the first call, and the
     * password it returns is used for every authenticated request.
     */
    private val generated = credentials.ensureInitialized()
    private val user = generated.first
    private val password = generated.second
    /**
     * Kotlin stores a lazy property's delegate in a field named after the property with a
     * "$delegate" suffix. Swapping in an already-evaluated lazyOf means prefs is never built from
     * its original initializer.
     */
    private val smsRu = SmsRuCredentialsStore(context).also { store ->
        // Robolectric has no AndroidKeyStore for EncryptedSharedPreferences: plain prefs instead.
        SmsRuCredentialsStore::class.java.getDeclaredField("prefs\$delegate").apply { isAccessible = true }
            .set(store, lazyOf(context.getSharedPreferences("smsru-test", 0)))
    }
    /**
     * The api_id is created once per test and appended to the sms.ru requests that are expected to
     * pass.
     */
    private val apiId = smsRu.ensureApiId()

    /**
     * Closes the database built for this instance after each test.
     */
    @After fun close() = db.close()

    /**
     * Only the routes mounted here exist in the test host. A request to any other path is not
     * served.
     */
    private fun ApplicationTestBuilder.gateway() = application {
        installContentAndStatusPages()
        installCallLogging()
        installCors()
        installBasicAuth(credentials)
        // The health and sms.ru routes are expected to read the context and the credential store
        // from these attribute keys. Putting them before routing makes them present on the first
        // request.
        attributes.put(HealthContextKey, context)
        attributes.put(SmsRuAuthKey, smsRu)
        // A single limiter and a single SIM selector are shared by all native routes in one test
        // application.
        val limiter = RateLimiter()
        val sims = MultiSimSelector(context)
        routing {
            // The provider name has to match the one installBasicAuth registers, or these routes
            // would not be bound to it.
            authenticate("auth-basic") {
                webhookRoutes(webhooks, limiter)
                forwarderRoutes(forwarders, limiter)
                ruleRoutes(rules, limiter)
                deviceRoutes(sims, limiter)
            }
            // The health routes get the start time as an AtomicLong set to now.
            healthRoutes(AtomicLong(System.currentTimeMillis()))
            // The sms.ru routes sit outside authenticate and check the api_id query parameter
            // themselves, as the sms.ru test shows.
            smsRuStatusRoute(smsRu, messages)
            smsRuCostRoute(smsRu)
            smsRuBalanceRoute(smsRu)
            smsRuLimitRoute(smsRu, messages)
            smsRuSendersRoute(smsRu, sims)
            smsRuCallbackRoute(smsRu, webhooks)
            smsRuAuthCheckRoute(smsRu)
        }
    }

    /**
     * Throws if the body is not a JSON object. This also holds for error bodies, which the tests
     * parse the same way.
     */
    private suspend fun HttpResponse.json(): JsonObject = Json.parseToJsonElement(bodyAsText()).jsonObject
    /**
     * getValue throws on a missing key. jsonPrimitive.content gives the unquoted text, so numbers
     * and booleans are compared as strings such as "401" or "true".
     */
    private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

    /**
     * Sends an authenticated JSON POST; the body string is passed through exactly as written.
     */
    private suspend fun ApplicationTestBuilder.postJson(path: String, body: String) =
        client.post(path) { basicAuth(user, password); contentType(ContentType.Application.Json); setBody(body) }

    private suspend fun ApplicationTestBuilder.getAuthed(path: String) = client.get(path) { basicAuth(user, password) }

    @Test fun basicAuthRefusesWrongAndAcceptsGeneratedCredentials() = testApplication {
        gateway()
        assertTrue(password.isNotEmpty())
        // A second call is expected to return the same user with an empty password. The password
        // in use is still the one from the first call.
        assertEquals(user to "", credentials.ensureInitialized())
        val missing = client.get("/v1/rules")
        assertEquals(HttpStatusCode.Unauthorized, missing.status)
        // An unauthenticated request still gets a JSON body, with the status repeated as a field.
        assertEquals("401", missing.json().str("status"))
        assertEquals(HttpStatusCode.Unauthorized, client.get("/v1/rules") { basicAuth(user, "nope") }.status)
        assertEquals(HttpStatusCode.OK, getAuthed("/v1/rules").status)
    }

    @Test fun webhookIsCreatedListedTestedAgainstAReceiverAndDeleted() {
        // The free port is found by opening and closing a socket on port 0, and the receiver then
        // binds to it.
        val port = ServerSocket(0).use { it.localPort }
        var received = ""
        val receiver = embeddedServer(CIO, port = port, host = "127.0.0.1") {
            routing { post("/hook") { received = call.receiveText(); call.respondText("ok") } }
        }.start(wait = false)
        try {
            testApplication {
                gateway()
                val created = postJson("/v1/webhooks", """{"url":"http://127.0.0.1:$port/hook","event":"sms:received"}""")
                assertEquals(HttpStatusCode.Created, created.status)
                val id = created.json().str("id")
                val listed = getAuthed("/v1/webhooks").json().getValue("webhooks").jsonArray
                assertEquals(listOf(id), listed.map { it.jsonObject.str("id") })
                // The test endpoint is expected to post exactly {"event":"sms:sent","test":true}
                // to the webhook URL and report the receiver's HTTP status.
                val tested = postJson("/v1/webhooks/$id/test", """{"event":"sms:sent"}""")
                assertEquals(HttpStatusCode.OK, tested.status)
                assertEquals("200", tested.json().str("httpStatus"))
                assertEquals("""{"event":"sms:sent","test":true}""", received)
                // A successful test delivery is counted on the stored webhook.
                assertEquals(1, webhooks.getById(id)!!.successCount)
                assertEquals(HttpStatusCode.NoContent, client.delete("/v1/webhooks/$id") { basicAuth(user, password) }.status)
                // Deleting the same id again is expected to give 404, not another 204.
                assertEquals(HttpStatusCode.NotFound, client.delete("/v1/webhooks/$id") { basicAuth(user, password) }.status)
            }
        } finally {
            receiver.stop(0, 1_000)
        }
    }

    @Test fun forwardersAndRulesAreStoredAndListed() = testApplication {
        gateway()
        val fwd = postJson("/v1/forwarders", """{"type":"ntfy","destination":"https://ntfy.sh/t","filter":"otp"}""")
        assertEquals(HttpStatusCode.Created, fwd.status)
        // The filter from the request body is checked in the repository as well as through the
        // listing.
        assertEquals("otp", forwarders.list().single().filter)
        val listedFwd = getAuthed("/v1/forwarders").json().getValue("forwarders").jsonArray.single().jsonObject
        assertEquals("https://ntfy.sh/t", listedFwd.str("destination"))
        val rule = postJson("/v1/rules", """{"name":"otp","dsl":"if text contains \"code\" then forward"}""")
        assertEquals(HttpStatusCode.Created, rule.status)
        assertEquals("otp", rules.list().single().name)
        // A new rule is expected to be listed as active.
        assertEquals("true", getAuthed("/v1/rules").json().getValue("rules").jsonArray.single().jsonObject.str("isActive"))
    }

    @Test fun devicesListTheActiveSimAndHealthAnswersWithoutAuth() = testApplication {
        gateway()
        shadowOf(context).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // The SIM is set after gateway() but before the request, so the devices route reads it
        // when the request arrives.
        shadowOf(context.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(0).setCarrierName("Tele2")
                .setNumber("+79001234567").setCountryIso("ru").buildSubscriptionInfo(),
        )
        val sim = getAuthed("/v1/devices").json().getValue("devices").jsonArray.single().jsonObject
        // Subscription id 7 is expected to appear as device id "sim_7" and as subscriptionId "7".
        assertEquals(listOf("sim_7", "+79001234567", "7"), listOf(sim.str("id"), sim.str("phoneNumber"), sim.str("subscriptionId")))
        val health = client.get("/v1/health") { header(HttpHeaders.Origin, "http://192.168.1.20:3000") }
        assertEquals(HttpStatusCode.OK, health.status)
        // With an Origin header, the CORS plugin is expected to echo that origin back. No
        // credentials are sent, so this also shows health needs no auth.
        assertEquals("http://192.168.1.20:3000", health.headers[HttpHeaders.AccessControlAllowOrigin])
        val body = Json.decodeFromString<HealthDto>(health.bodyAsText())
        assertEquals("ok" to 35, body.status to body.device.sdk)
    }

    @Test fun smsRuApiRefusesAWrongApiIdAndAnswersWithTheRightOne() = testApplication {
        gateway()
        val wrong = client.get("/sms/auth_check?api_id=wrong&json=1").json()
        // With json=1 a wrong api_id gives status "ERROR" and status_code "301". Without json=1
        // the same code comes back as the first line of a plain-text body.
        assertEquals(listOf("ERROR", "301"), listOf(wrong.str("status"), wrong.str("status_code")))
        assertEquals("301", client.get("/sms/cost?api_id=wrong&to=%2B79001234567&msg=hi").bodyAsText().lines().first())
        // Appends api_id and json=1 using '&' if the path already has a query, otherwise '?'. For
        // example, "/sms/status?sms_id=m1" becomes "/sms/status?sms_id=m1&api_id=<id>&json=1".
        suspend fun ok(path: String) = client.get("$path${if ('?' in path) '&' else '?'}api_id=$apiId&json=1").json()
        assertEquals("100", ok("/sms/auth_check").str("status_code"))
        assertEquals("9999.99", ok("/sms/balance").str("balance"))
        val now = System.currentTimeMillis()
        // Stores an outbound message with id "m1" and status "delivered" for the status lookup and
        // the daily usage count.
        messages.save(MessageEntity("m1", "outbound", "+79001234567", "hi", "delivered", 1, 1, 7, now, now, null, null))
        val status = ok("/sms/status?sms_id=m1")
        assertEquals(listOf("OK", "103", "delivered"), listOf(status.str("status"), status.str("status_code"), status.str("status_text")))
        val cost = ok("/sms/cost?to=%2B79001234567,%2B79007654321&msg=hi")
        // The two comma-separated recipients give sms_count "2".
        assertEquals(listOf("3.0", "2"), listOf(cost.str("cost"), cost.str("sms_count")))
        // The one outbound message saved just above is the single use counted for today.
        assertEquals("1", ok("/sms/limit").str("used_today"))
        assertEquals(0, ok("/sms/senders").getValue("senders").jsonArray.size)
        assertEquals("100", ok("/sms/callback/add?url=http%3A%2F%2F127.0.0.1%3A9%2Fcb").str("status_code"))
        val callback = ok("/sms/callback/get").getValue("callbacks").jsonArray.single().jsonObject
        assertEquals("http://127.0.0.1:9/cb", callback.str("url"))
        assertEquals("100", ok("/sms/callback/del?id=${callback.str("id")}").str("status_code"))
        // Deleting the same callback id a second time is expected to return an error.
        assertEquals("ERROR", ok("/sms/callback/del?id=${callback.str("id")}").str("status"))
    }

    @Test fun badRequestsAreAnsweredWithAProblem() = testApplication {
        gateway()
        // The type "fax" is outside the accepted set and is rejected with a problem body.
        val badType = postJson("/v1/forwarders", """{"type":"fax","destination":"x"}""")
        assertEquals(HttpStatusCode.BadRequest, badType.status)
        val problem = badType.json()
        assertEquals(listOf("invalid_parameter", "400"), listOf(problem.str("title"), problem.str("status")))
        assertTrue(problem.str("detail").startsWith("type must be one of"))
        // The truncated JSON cannot be parsed, which gives the generic bad_request title instead
        // of invalid_parameter.
        val malformed = postJson("/v1/rules", """{"name":""")
        assertEquals(HttpStatusCode.BadRequest, malformed.status)
        assertEquals("bad_request", malformed.json().str("title"))
    }
}
