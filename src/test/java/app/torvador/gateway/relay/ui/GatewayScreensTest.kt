/*
 * Drives three relay screens through Compose UI tests under Robolectric. A CloudStub server
 * answers as the cloud API, and one test adds an embedded Ktor server that receives webhook posts.
 * Tests that need an account call pair() first, which consumes the stub's pairing code and saves
 * the URL, token, device id and JWT into DeviceTokenStore; TorvaDorApiClient is then built from
 * those stored values. Screen input comes from the Hilt health and journal entry points, from
 * Robolectric shadows for permissions, subscriptions and the package manager, and from the stub's
 * fields. tearDown stops the stub and resets WorkManager after every test.
 */
package app.torvador.gateway.relay.ui

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.Settings
import android.telephony.SubscriptionManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import app.torvador.cloudstub.CloudStub
import app.torvador.cloudstub.VersionInfo
import app.torvador.gateway.health.GatewayStatusScreen
import app.torvador.gateway.journal.GatewayJournalScreen
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.GatewayHealth
import app.torvador.gateway.relay.GatewayHealthEntryPoint
import app.torvador.gateway.relay.GatewayStatus
import app.torvador.gateway.relay.JournalOutcome
import app.torvador.gateway.relay.MessageJournalEntryPoint
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.relay.record
import dagger.hilt.android.EntryPointAccessors
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.call
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Gateway status, journal and relay settings screens, on the Hilt app, against local servers. */
@RunWith(RobolectricTestRunner::class)
class GatewayScreensTest {
    /**
     * The rule hosts a ComponentActivity for setContent. Its activityRule is used later to push
     * the activity through lifecycle states.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit builds a fresh instance for each test, so each test starts its own stub and tearDown
     * stops it.
     */
    private val cloud = CloudStub(0).start()
    private val store = DeviceTokenStore(app)

    @After fun tearDown() {
        cloud.stop()
        WorkManagerImpl.setDelegate(null)
        // WorkManager keeps a static default instance. Nulling it through reflection makes the
        // next test's application initialize its own instance instead of reusing one tied to this
        // test's context.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun pair() = runBlocking {
        // The cast throws if pairing returns anything other than Success, so a pairing failure
        // ends the test here.
        val paired = PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") as PairingResult.Success
        store.setServerUrl(cloud.baseUrl)
        store.setToken(paired.deviceToken)
        store.setDeviceId(paired.deviceId)
        // The expiry is an absolute time in milliseconds. For example, expiresInSeconds = 3600
        // gives now + 3,600,000.
        store.setAuthJwt(paired.accessToken, System.currentTimeMillis() + paired.expiresInSeconds * 1000)
    }

    /**
     * Polls for up to 10 s until at least one node shows the text. It only checks that the text
     * appears, not how many times.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun statusScreenFollowsTheGrantedPermissionAndOpensBatterySettings() {
        // RECEIVE_SMS is left out on purpose. That keeps the screen at "Limited" with one "Not
        // granted" row even though the health store reports WORKING.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS)
        val subscriptions = app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager
        shadowOf(subscriptions).setActiveSubscriptionInfoList(
            listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo()),
        )
        // The health snapshot is pushed into the app's own store through Hilt, so the screen reads
        // it the same way it would in the running app.
        EntryPointAccessors.fromApplication(app, GatewayHealthEntryPoint::class.java).gatewayHealthStore().update(
            GatewayHealth(GatewayStatus.WORKING, true, true, 1, emptyList(), System.currentTimeMillis(), 0),
        )
        val exemption = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.fromParts("package", app.packageName, null))
        // Registering an activity for the exemption intent lets it resolve in Robolectric's
        // package manager; the click further down is then expected to start it.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            exemption,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "BatteryExemption" } },
        )
        var journalOpened = false
        rule.setContent { GatewayStatusScreen(onBack = {}, onViewJournal = { journalOpened = true }) }

        rule.onNodeWithText("Limited").assertExists()
        rule.onNodeWithText("Connected").assertExists()
        rule.onNodeWithText("SIM card ready").assertExists()
        rule.onNodeWithText("Not granted").assertExists()

        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
        // The test relies on permissions being re-read on a resume. Granting alone changes nothing
        // on screen, so the activity is moved back through STARTED to RESUMED.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        rule.onNodeWithText("Working").assertExists()
        rule.onNodeWithText("Not granted").assertDoesNotExist()
        // Exactly three "Granted" rows are expected: the two permissions granted at the start plus
        // RECEIVE_SMS.
        assertEquals(3, rule.onAllNodesWithText("Granted").fetchSemanticsNodes().size)

        rule.onNodeWithText("Battery settings").performScrollTo().performClick()
        // nextStartedActivity is null if the click started nothing, which makes the next line
        // fail.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.action)
        // The data URI is "package:<name>", so its scheme-specific part is the package name
        // itself.
        assertEquals(app.packageName, started.data?.schemeSpecificPart)
        rule.onNodeWithText("Open log").performScrollTo().performClick()
        assertTrue(journalOpened)
    }

    @Test fun journalListsEntriesClearsThemAndTestSendsToAWebhook() {
        // The Ktor handler adds to this list on a server thread while the test thread reads it, so
        // a thread-safe list is used.
        val received = CopyOnWriteArrayList<String>()
        val receiver = embeddedServer(CIO, port = 0, host = "127.0.0.1") {
            routing { post("/hook") { received += call.receiveText(); call.respond(HttpStatusCode.OK) } }
        }.start(wait = false)
        try {
            // The receiver was started on port 0, so the real port is read back from its
            // connector.
            val port = runBlocking { receiver.resolvedConnectors().first().port }
            pair()
            runBlocking {
                // The webhook forwarder is registered with the cloud. "Send test" is later checked
                // against it: one channel, and a post reaching this receiver.
                TorvaDorApiClient(store.serverUrl(), store.authJwt())
                    .createForwarder(type = "webhook", destination = "http://127.0.0.1:$port/hook", filter = null).getOrThrow()
            }
            val journal = EntryPointAccessors.fromApplication(app, MessageJournalEntryPoint::class.java).messageJournal()
            // These entries go into the local journal directly. No SMS flow is needed for the
            // screen to list them.
            journal.record(maskedSender = "+7900***11", outcome = JournalOutcome.FORWARDED, forwarderType = "sms")
            journal.record(maskedSender = "+7900***22", outcome = JournalOutcome.FILTERED)
            rule.setContent { GatewayJournalScreen(onBack = {}) }

            waitFor("+7900***11")
            waitFor("+7900***22")
            rule.onNodeWithText("Forwarded · SMS").assertExists()
            rule.onNodeWithText("Clear").performClick()
            // After Clear the list is expected to be empty and show its placeholder.
            waitFor("No events yet")
            rule.onNodeWithText("+7900***11").assertDoesNotExist()

            rule.onNodeWithText("Send test").performClick()
            waitFor("Test sent to 1 channel(s)")
            rule.waitUntil(10_000) { received.isNotEmpty() }
            // single() also fails if the receiver got more than one post. The body is passed as
            // the assertion message so a mismatch shows it.
            assertTrue(received.single(), received.single().contains("Test message from the SMS gateway"))
            // The test send is expected to add its own journal entry, typed after the forwarder.
            waitFor("Forwarded · webhook")
        } finally {
            // Stops the receiver with a 100 ms grace period and a 500 ms timeout. It runs in
            // finally so a failed assertion does not leave the port bound.
            receiver.stop(100, 500)
        }
    }

    @Test fun settingsScreenWorksAgainstTheCloudStandIn() {
        pair()
        runBlocking {
            TorvaDorApiClient(store.serverUrl(), store.authJwt()).createForwarder(type = "ntfy", destination = "alerts", filter = null).getOrThrow()
        }
        // A stored delay of 5 s sets the label that the clamp step clicks and the "5" the field is
        // found by.
        store.setSendDelaySeconds(5)
        var backs = 0
        rule.setContent {
            RelaySettingsScreen(holder = rememberRelaySettingsStateHolder(app), onBack = { backs++ })
        }
        // Forwarders are listed as "type: destination".
        waitFor("ntfy: alerts")

        // Add a forwarder: the stand-in stores it and the list shows it.
        rule.onNodeWithText("Add forwarder").performScrollTo().performClick()
        // The field is matched by its label among editable nodes. No type is chosen, and the new
        // row later shows as "sms", so sms is the type the form submits by default here.
        rule.onNode(hasSetTextAction() and hasText("Destination")).performTextInput("+15550001")
        // The confirm button carries this label, unlike the English text used elsewhere on the
        // screen.
        rule.onNodeWithText("Добавить").performScrollTo().performClick()
        waitFor("sms: +15550001")
        // The stub keeps forwarders in creation order, so the new one comes after "alerts".
        assertEquals(listOf("alerts", "+15550001"), cloud.forwarders.map { it.destination })

        // Remove it again.
        rule.onAllNodesWithText("Remove").onLast().performScrollTo().performClick()
        rule.waitUntil(10_000) { cloud.forwarders.size == 1 }
        rule.waitUntil(10_000) { rule.onAllNodesWithText("sms: +15550001").fetchSemanticsNodes().isEmpty() }

        // The send delay is clamped at 300 s.
        rule.onNodeWithText("Delay between SMS: 5 s").performScrollTo().performClick()
        // The dialog field is found by its current value "5". 900 is entered, and the saved value
        // is expected to be capped at 300.
        rule.onNode(hasSetTextAction() and hasText("5")).performTextReplacement("900")
        // onLast picks the dialog's Save when more than one node carries that text.
        rule.onAllNodesWithText("Save").onLast().performClick()
        waitFor("Delay between SMS: 300 s")
        assertEquals(300, store.sendDelaySeconds())

        // Diagnostics upload.
        rule.onNodeWithText("Send diagnostics").performScrollTo().performClick()
        waitFor("Diagnostics sent")
        assertEquals(1, cloud.diagnostics.size)

        // An update when /v1/version has a higher version code.
        cloud.version = VersionInfo("9.9", 99, "${cloud.baseUrl}/app.apk")
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        waitFor("Update available: 9.9")

        // Disconnect clears the stored token and goes back.
        rule.onNodeWithText("Disconnect").performScrollTo().performClick()
        rule.waitForIdle()
        assertNull(store.token())
        // Disconnect is expected to clear the token and call onBack exactly once.
        assertEquals(1, backs)
    }
}
