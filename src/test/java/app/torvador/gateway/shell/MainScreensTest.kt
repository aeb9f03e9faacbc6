/*
 * Tests the dashboard, messages and scheduled-message screens in Compose under Robolectric, with a
 * CloudStub server as the cloud API. Before each test, pair() consumes the stub's pairing code,
 * keeps the device id and saves the URL, token and JWT in DeviceTokenStore. Tests change the
 * stub's fields to make the cloud refuse calls or require an upgrade, then read its devices and
 * messages to check what the screens sent. waitFor, waitForText and field poll for up to 30 s
 * because the screens update asynchronously after network calls. tearDown stops the stub and
 * resets WorkManager's static instance.
 */
package app.torvador.gateway.shell

import android.Manifest
import android.app.Application
import android.telephony.SubscriptionManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import app.torvador.cloudstub.Account
import app.torvador.cloudstub.CloudStub
import app.torvador.gateway.dashboard.DashboardScreen
import app.torvador.gateway.messages.MessagesScreen
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.scheduled.ScheduledMessagesScreen
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** Dashboard, Messages and Scheduled screens on the Hilt app, against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainScreensTest {
    /**
     * A plain compose rule is enough here because no test drives activity lifecycle states.
     */
    @get:Rule val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cloud = CloudStub(0).start()
    /**
     * Set in pair() before each test; device() uses it to find this device in the stub.
     */
    private lateinit var deviceId: String

    /**
     * Runs before each test, so every screen starts already paired to a fresh stub.
     */
    @Before fun pair() { runBlocking {
        val paired = PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") as PairingResult.Success
        deviceId = paired.deviceId
        DeviceTokenStore(app).apply {
            setServerUrl(cloud.baseUrl)
            setToken(paired.deviceToken)
            setDeviceId(paired.deviceId)
            setAuthJwt(paired.accessToken, System.currentTimeMillis() + paired.expiresInSeconds * 1000)
        }
    } }

    @After fun tearDown() {
        cloud.stop()
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
    }

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) { condition() }
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).isNotEmpty() }
    /**
     * This private extension replaces the library call of the same name in this class. It searches
     * the unmerged tree, so text inside merged nodes such as rows or buttons is still found, and
     * it returns the node list directly.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithText(text: String) =
        onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes()
    /**
     * Waits until exactly one editable node shows the label, so the onNode lookup neither finds
     * nothing nor finds several fields while a dialog is opening.
     */
    private fun field(label: String): androidx.compose.ui.test.SemanticsNodeInteraction {
        waitFor { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().size == 1 }
        return compose.onNode(hasSetTextAction() and hasText(label))
    }
    /**
     * Throws if the stub has no device with the paired id.
     */
    private fun device() = cloud.devices.first { it.id == deviceId }

    @Test fun dashboardShowsGreetingPlanAndSimRowsAndRollsBackARefusedToggle() {
        // The greeting and plan text on the dashboard are expected to come from this account.
        cloud.account = Account(email = "anna@example.test", plan = "pro")
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Two SIMs in slots 0 and 1 are expected to give rows tagged sim_row_0 and sim_row_1, with
        // the second labelled "SIM 2".
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setCarrierName("Tele2").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("MTS").buildSubscriptionInfo(),
            ),
        )
        compose.setContent { DashboardScreen(onOpenGatewayStatus = {}) }

        waitForText("Hello, anna!")
        waitForText("pro")
        compose.onNodeWithTag("sim_row_0").assertExists()
        compose.onNodeWithTag("sim_row_1").assertExists()
        waitForText("SIM 2 · MTS")
        // The server learns of the second SIM.
        waitFor { device().activeSimCount == 2 }

        // Receive SMS: a PATCH the stand-in takes.
        compose.onNodeWithTag("receive_sms").assertIsOn().performClick()
        waitFor { !device().forwardReceived }
        compose.onNodeWithTag("receive_sms").assertIsOff()

        // The SIM's gateway: refused, so the switch goes back on.
        cloud.refuseDevicePatch = true
        compose.onNodeWithTag("sim_gateway_0").assertIsOn().performClick()
        // The failure is only visible through the log, so the test waits for that entry before
        // checking that the switch went back on.
        waitFor { ShadowLog.getLogsForTag("DashboardStateHolder").any { it.msg.contains("setSimGateway failed") } }
        compose.onNodeWithTag("sim_gateway_0").assertIsOn()
        assertTrue(device().gatewayEnabled)
    }

    @Test fun messagesListFiltersSendRefusalsAndUpgradeOffer() {
        // One outbound message is sent through the API and one inbound frame is fed to the stub
        // for this device, so the list has one of each direction.
        runBlocking { TorvaDorApiClient(cloud.baseUrl, DeviceTokenStore(app).authJwt()).sendMessage("+79005550001", "Out one").getOrThrow() }
        cloud.onFrame(deviceId, """{"type":"sms:received","phoneNumber":"+79005550002","text":"In one"}""")
        compose.setContent { MessagesScreen(onOpenScheduled = {}) }

        waitForText("Out one")
        waitForText("In one")
        compose.onNodeWithText("Sent").performClick()
        waitFor { compose.onAllNodesWithText("In one").isEmpty() }
        waitForText("Out one")
        compose.onNodeWithText("Received").performClick()
        waitFor { compose.onAllNodesWithText("Out one").isEmpty() }
        waitForText("In one")
        compose.onNodeWithText("All").performClick()
        waitForText("Out one")

        // An invalid number is refused in the dialog: nothing reaches the stand-in.
        compose.onNodeWithContentDescription("New message").performClick()
        field("Phone number").performTextInput("12")
        field("Message").performTextInput("Hello there")
        compose.onNodeWithText("Send").performClick()
        waitForText("Enter a valid phone number")
        // The count stays at 1, which is only the message sent before the screen opened.
        assertEquals(1, cloud.messages.count { it.direction == "outbound" })

        // A valid number (autocorrected from the national form) is sent now.
        compose.onNodeWithText("Cancel").performClick()
        compose.onNodeWithContentDescription("New message").performClick()
        // The national form starting with 8 is expected to be stored as +7 followed by the
        // remaining digits, as the next wait checks.
        field("Phone number").performTextInput("89001234567")
        field("Message").performTextInput("Hello there")
        compose.onNodeWithText("Send").performClick()
        waitFor { cloud.messages.any { it.phoneNumber == "+79001234567" && it.text == "Hello there" } }
        // The dialog closes once the send is done, before the next one opens.
        waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }

        // A 402 upgrade_required keeps the dialog open with the upgrade offer.
        cloud.upgradeRequired = true
        compose.onNodeWithContentDescription("New message").performClick()
        field("Phone number").performTextInput("+79001234567")
        field("Message").performTextInput("Paid only")
        compose.onNodeWithText("Send").performClick()
        waitForText("Sending from the app requires a paid plan.")
        compose.onNodeWithText("Upgrade").assertExists()
        // Nothing with this text reached the stub.
        assertTrue(cloud.messages.none { it.text == "Paid only" })
    }

    @Test fun messageScheduledForLaterIsListedAndCancelled() {
        // Exact alarms are allowed so scheduling is not blocked by the alarm permission.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Compose state switches between the two screens, standing in for navigation through the
        // callbacks.
        var scheduled by mutableStateOf(false)
        compose.setContent {
            if (scheduled) ScheduledMessagesScreen(onBack = { scheduled = false })
            else MessagesScreen(onOpenScheduled = { scheduled = true })
        }
        compose.onNodeWithContentDescription("New message").performClick()
        field("Phone number").performTextInput("+79007770000")
        field("Message").performTextInput("Later please")
        // "Send later", then "Next" and "Done", accepts the picker's preset values without
        // changing them.
        compose.onNodeWithText("Send later").performClick()
        compose.onNodeWithText("Next").performClick()
        compose.onNodeWithText("Done").performClick()
        waitForText("Message scheduled")
        compose.onNodeWithText("View queue").performClick()

        waitForText("Later please")
        compose.onNodeWithText("+79007770000").assertExists()
        compose.onNodeWithContentDescription("Cancel scheduled message").performClick()
        waitForText("No scheduled messages")
        // The scheduled message was cancelled before it ran, so the stub never received it.
        assertTrue(cloud.messages.none { it.text == "Later please" })
    }
}
