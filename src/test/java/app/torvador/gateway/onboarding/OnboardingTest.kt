/*
 * Drives the onboarding screens of OnboardingActivity through Compose semantics, finding each node
 * by its visible text, while CloudStub serves pairing on a local port. Each test starts on the
 * welcome screen. openPairCode walks through the manual screen to set the stub's URL and then
 * opens the pairing-code form. The tests then check the outcome in DeviceTokenStore, in the
 * devices and SIMs the stub recorded, and in the services and activities the shadow application
 * saw started. await is the shared wait: it advances the Compose clock, idles the main looper and
 * sleeps until the text appears, so replies coming back from the network thread can reach the UI.
 */
package app.torvador.gateway.onboarding

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.telephony.SmsManager
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.torvador.cloudstub.CloudStub
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.AppTestBase
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The onboarding flow in OnboardingActivity against the cloud stand-in. */
@Config(qualifiers = "w411dp-h1400dp")
class OnboardingTest : AppTestBase() {
    init { AndroidKeyStoreStandIn.install() }

    // Standard (not unconfined) so that coroutines resuming from the network thread run on the test thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createAndroidComposeRule<OnboardingActivity>(StandardTestDispatcher())
    /**
     * Port 0 lets the stub take a free port, and baseUrl is read back from it. JUnit creates one
     * instance per test method, so each test gets its own stub, which stop closes afterwards.
     */
    private val cloud = CloudStub(0).start()
    /**
     * These are getters rather than stored values, so each use reads the current application and
     * opens a new DeviceTokenStore over it. The assertions therefore read what the screens
     * persisted.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = DeviceTokenStore(app)

    @After fun stop() = cloud.stop()

    /**
     * With atLeastOneRootRequired = false the lookup answers false instead of throwing while no
     * Compose root exists yet, for example before the activity has composed.
     */
    private fun shown(text: String) =
        rule.onAllNodes(hasText(text)).fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    /**
     * Each pass advances one frame, lets Compose go idle, runs pending main-looper tasks and
     * sleeps 20 ms, so roughly 750 passes fit in the 15-second limit. The final assertTrue names
     * the text that never appeared.
     */
    private fun await(text: String) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!shown(text) && System.currentTimeMillis() < deadline) {
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("'$text' shown", shown(text))
    }

    private fun click(text: String) {
        await(text)
        // performScrollTo throws for a node that has no scrollable ancestor, so runCatching lets
        // the click go ahead on such nodes instead of failing the test.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
    private fun type(label: String, value: String) {
        await(label)
        // Replacement clears whatever the field already holds, so retyping the pairing code after
        // a refused attempt leaves only the new digits.
        rule.onNodeWithText(label).performTextReplacement(value)
    }

    /** Welcome → Pair code, with the stand-in's URL set through the manual screen's field. */
    private fun openPairCode(deviceName: String) {
        // The phone-state permission is granted before the first click, so any SIM lookup the flow
        // makes afterwards runs with it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        click("Get started")
        click("Use a token instead")
        type("Server URL", cloud.baseUrl)
        click("Pair with a code")
        await("Pairing code")
        type("Device name", deviceName)
    }

    /**
     * nextStartedService removes each intent it returns, so the sequence ends at the first null
     * and draining it empties the queue.
     */
    private fun startedServices() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()

    @Test fun wrongCodeIsRefusedThenTheCodePairsStoresTokensAndStartsTheRelay() {
        openPairCode("Pixel")
        // Picks a code that differs from the stub's: if the stub's code is 111111 the wrong code
        // is 222222, otherwise it is 111111.
        type("Pairing code", if (cloud.pairingCode == "111111") "222222" else "111111")
        click("Connect")
        await("Invalid or expired code")

        type("Pairing code", cloud.pairingCode)
        click("Connect")
        await("Permissions")
        // single() fails unless exactly one device exists, so the refused attempt must not have
        // registered a device.
        val device = cloud.devices.single()
        assertEquals(device.id, store.deviceId())
        assertEquals(cloud.baseUrl, store.serverUrl())
        // Code pairing must leave both a device token and an access token in the store.
        assertTrue(!store.token().isNullOrBlank() && !store.authJwt().isNullOrBlank())
        assertTrue(RelayForegroundService::class.java.name in startedServices())
    }

    @Test fun twoSimsAreNamedAndSentThenPermissionsTestSmsAndSuccessOpenTheApp() {
        // Two active subscriptions, on slots 0 and 1, make the flow show the SIM naming step after
        // Connect. In the first test no subscriptions are set, and Connect leads straight to
        // Permissions.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("Alpha").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Beta").buildSubscriptionInfo(),
            ),
        )
        openPairCode("Pixel")
        type("Pairing code", cloud.pairingCode)
        click("Connect")
        await("Name your SIM cards")
        // The field labels count slots from 1 while the stub records them from 0, so "Slot 1"
        // becomes slot 0 in the assertion below.
        type("Slot 1 · Name", "Work")
        type("Slot 2 · Name", "Home")
        click("Continue")
        await("Permissions")
        val deviceId = cloud.devices.single().id
        // Only SIM rows for this device are compared, keyed by slot.
        assertEquals(mapOf(0 to "Work", 1 to "Home"), cloud.sims.filter { it.deviceId == deviceId }.associate { it.slot to it.name })

        // Permissions: the screen asks for its runtime permissions; the grant comes back as the result.
        click("Grant permissions")
        // No dialog appears under Robolectric, so the test reads the request the activity made and
        // replays a granted result for it by hand.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.SEND_SMS in request.requestedPermissions)
        // The grant is applied to the shadow application first, so any permission check the screen
        // repeats after the result also sees the permissions granted.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // The result replays the activity's own request code and marks each requested permission
        // as granted.
        @Suppress("DEPRECATION")
        rule.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED },
        )
        rule.waitForIdle()
        click("Continue")
        await("Background work")
        click("Continue")
        await("Send test SMS")

        type("Phone number", "+15551234567")
        click("Send test SMS")
        await("Device paired")
        // The screen sends through getSystemService(SmsManager): the default-subscription instance.
        val sent = shadowOf(app.getSystemService(SmsManager::class.java)).lastSentTextMessageParams
        assertEquals("+15551234567", sent.destinationAddress)
        assertEquals("TorvaDor test SMS", sent.text)
        // Completion is already persisted while the success screen shows, before the user taps
        // Open.
        assertTrue(OnboardingState.isOnboardingComplete(app))

        click("Open TorvaDor")
        // The class name is compared as a string, so the test needs no reference to the
        // MainActivity class.
        assertEquals("app.torvador.gateway.MainActivity", shadowOf(rule.activity).nextStartedActivity.component?.className)
    }

    @Test fun deviceExistsIsAnsweredThroughTheRebindDialog() {
        // A first pairing outside the UI registers a device under the same name, so the later UI
        // attempt with the same code reaches the existing-device dialog.
        val first = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
        openPairCode("Pixel")
        type("Pairing code", cloud.pairingCode)
        click("Connect")
        await("Device already exists")
        click("Replace")
        await("Permissions")
        // Replace rebinds to the existing device: the stub still holds only the first device, and
        // the store takes its id.
        assertEquals(listOf(first.deviceId), cloud.devices.map { it.id })
        assertEquals(first.deviceId, store.deviceId())
    }

    /**
     * Without a pairing code the flow shows the reinstall notice before Permissions. The typed
     * token is stored exactly as entered, and the relay service is started.
     */
    @Test fun manualPathStoresServerUrlAndToken() {
        click("Get started")
        click("Use a token instead")
        type("Server URL", cloud.baseUrl)
        type("Device token", "tok-123")
        click("Continue")
        await("Reinstalled the app?")
        click("Continue")
        await("Permissions")
        assertEquals(cloud.baseUrl, store.serverUrl())
        assertEquals("tok-123", store.token())
        assertTrue(RelayForegroundService::class.java.name in startedServices())
    }

    @Test fun languageSwitchChangesTheScreensLanguage() {
        await("Get started")
        // RU switches the displayed language, and the Russian welcome label is then awaited in
        // place of "Get started".
        click("RU")
        await("Начать")
    }
}
