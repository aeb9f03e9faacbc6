/*
 * Drives the real Hilt application under Robolectric through its start-up paths. It covers
 * MainActivity sending an unpaired phone to onboarding, the paired shell with its tabs, the relay
 * service starting only when the gateway flag is set, the store update offer, the language
 * override, and the Application re-arming work, alarms and SIM sync. Tests set up state directly
 * in DeviceTokenStore and OnboardingState, usually through pairAndCompleteOnboarding against the
 * local cloud server, then launch MainActivity. They poll with await, which keeps the Compose
 * clock, Compose idling and the main looper moving until a condition holds. stop puts back the
 * update manager factory and shuts the cloud server after each test.
 */
package app.torvador.gateway

import android.Manifest
import android.app.AlarmManager
import android.os.Looper
import android.telephony.SubscriptionManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.TestListenableWorkerBuilder
import app.torvador.cloudstub.CloudStub
import app.torvador.gateway.data.DataModule
import app.torvador.gateway.di.RoomScheduledSmsStore
import app.torvador.gateway.locale.LocalePrefs
import app.torvador.gateway.onboarding.OnboardingActivity
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForceStopRecoveryReceiver
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.relay.RelayKeepAliveWorker
import app.torvador.gateway.relay.ScheduledSms
import app.torvador.gateway.relay.ScheduledSmsReceiver
import app.torvador.gateway.update.AppUpdateController
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** How the app starts: the Application's start-up, then MainActivity's gate, shell, update offer and language. */
@Config(qualifiers = "w411dp-h1400dp")
class AppStartTest : AppTestBase() {
    // Standard (not unconfined) so that coroutines resuming from the network thread run on the test thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    /**
     * A cloud server for this test instance; pairing and the SIM sync check talk to it, and stop
     * shuts it down.
     */
    private val cloud = CloudStub(0).start()
    /**
     * Read on each access rather than kept, so it is always the application Robolectric set up for
     * the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TorvaDorApplication
    /**
     * Builds a new DeviceTokenStore on every access; the tests rely on values written through one
     * instance being seen by the app and by later instances.
     */
    private val store get() = DeviceTokenStore(app)
    /**
     * Captured at construction so stop can restore it after a test swaps in a
     * FakeAppUpdateManager; otherwise the fake would stay in place for later tests.
     */
    private val defaultUpdateManager = AppUpdateController.managerFactory

    @After fun stop() {
        AppUpdateController.managerFactory = defaultUpdateManager
        cloud.stop()
    }

    /**
     * True when any node carries the text, either as visible text or as a content description. The
     * unmerged tree lets nested text count, and atLeastOneRootRequired = false gives false instead
     * of an error before any window exists.
     */
    private fun shown(text: String) = rule.onAllNodes(hasText(text) or hasContentDescription(text), useUnmergedTree = true)
        .fetchSemanticsNodes(atLeastOneRootRequired = false).isNotEmpty()

    /**
     * Polls check for up to 15 s. Each turn advances the Compose clock one frame, waits for
     * Compose to settle, drains the main looper and sleeps 20 ms so replies from other threads can
     * land. The last assertion evaluates check again, so a condition met right at the deadline
     * still passes; what names the failure.
     */
    private fun await(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!check() && System.currentTimeMillis() < deadline) {
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(what, check())
    }

    private fun await(text: String) = await("'$text' shown") { shown(text) }
    private fun click(text: String) {
        await(text)
        // Matches by visible text only, not content description, and clicks the first match;
        // waiting for idle afterwards makes the next await start from the new screen.
        rule.onAllNodes(hasText(text), useUnmergedTree = true)[0].performClick()
        rule.waitForIdle()
    }
    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * Keeps service class names across calls because reading nextStartedService removes each
     * intent from the shadow's queue.
     */
    private val started = mutableListOf<String?>()
    /** Every service started so far (the shadow's queue drains as it is read). */
    private fun startedServices() = started.apply { addAll(generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }) }

    /** Pairs with the stand-in as onboarding does: tokens and server URL stored, the flag set. */
    private fun pairAndCompleteOnboarding(gatewayEnabled: Boolean) = runBlocking {
        // Consumes the cloud's pairing code for a device named Pixel; if pairing is rejected, the
        // cast fails the test with ClassCastException.
        val paired = PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") as PairingResult.Success
        store.apply {
            setServerUrl(cloud.baseUrl)
            setDeviceId(paired.deviceId)
            // The access token's expiry is stored as an absolute epoch time in ms:
            // expiresInSeconds 3600 gives now + 3,600,000.
            setAuthJwt(paired.accessToken, System.currentTimeMillis() + paired.expiresInSeconds * 1000)
            setGatewayEnabled(gatewayEnabled)
        }
        // The device token goes through OnboardingState before completeOnboarding marks this
        // device id as onboarded; the id is returned for the SIM sync check.
        OnboardingState(app).apply { onDeviceTokenChange(paired.deviceToken) }.completeOnboarding(paired.deviceId)
        paired.deviceId
    }

    @Test fun withoutATokenMainActivityStartsOnboarding() {
        OnboardingState(app).persistPairing() // the flag alone (no token) still counts as not onboarded
        // The test only watches for the next started activity, expecting MainActivity to hand off
        // to OnboardingActivity rather than show its shell.
        launch().onActivity { activity ->
            await("onboarding started") {
                shadowOf(activity).peekNextStartedActivity()?.component?.className == OnboardingActivity::class.java.name
            }
        }
    }

    @Test fun pairedAppShowsItsTabsAndStartsTheRelayOnlyWhenTheGatewayIsEnabled() {
        pairAndCompleteOnboarding(gatewayEnabled = false)
        val scenario = launch()
        // Labels are resolved from resources, so the test follows whatever locale the app
        // resolves.
        val tabs = listOf(R.string.nav_dashboard, R.string.nav_messages, R.string.nav_settings).map(app::getString)
        tabs.forEach(::await)
        await(app.getString(R.string.dashboard_sim_cards))
        // Each tab switch is confirmed by something only that tab shows: the compose button on
        // Messages, relay settings on Settings and SIM cards on Dashboard.
        click(tabs[1]); await(app.getString(R.string.messages_compose_fab))
        click(tabs[2]); await(app.getString(R.string.relay_settings_title))
        click(tabs[0]); await(app.getString(R.string.dashboard_sim_cards))
        // No activity was started, so the paired state kept MainActivity on its shell.
        scenario.onActivity { assertEquals(null, shadowOf(it).peekNextStartedActivity()) }
        assertFalse(RelayForegroundService::class.java.name in startedServices())
        // Closed before the flag is changed so the next launch is a fresh MainActivity that reads
        // the enabled state at its start.
        scenario.close()

        store.setGatewayEnabled(true)
        launch().use {
            await(tabs[0])
            // The relay start is awaited, since it follows the activity's start rather than
            // happening inside launch.
            await("relay started") { RelayForegroundService::class.java.name in startedServices() }
        }
    }

    @Test fun aPairedStartWithAServerUrlLackingItsSchemeShowsTheDashboard() {
        pairAndCompleteOnboarding(gatewayEnabled = false)
        store.setServerUrl(cloud.baseUrl.removePrefix("http://"))
        store.clearAuthJwt()
        // The one-second sleep gives start-up work on the scheme-less URL and missing JWT time to
        // run. The second await then checks that the shell is still showing and has not navigated
        // away.
        launch().use { await(app.getString(R.string.dashboard_sim_cards)); Thread.sleep(1_000); await(app.getString(R.string.nav_dashboard)) }
    }

    @Test fun anUpdateFromTheStoreIsOfferedAndItsActionInstallsIt() {
        // The fake reports version code 2 as available from the store.
        val fake = FakeAppUpdateManager(app).apply { setUpdateAvailable(2) }
        // Swapped before launch so the controller built at start-up gets the fake.
        AppUpdateController.managerFactory = { fake }
        launch().use {
            // Polls until the app has started the update flow, which the fake shows as a
            // confirmation dialog.
            await("update flow started") { fake.isConfirmationDialogVisible }
            // The fake's accept, download start and download complete steps bring it to the
            // downloaded state, after which the app's install action is expected.
            fake.userAcceptsUpdate()
            fake.downloadStarts()
            fake.downloadCompletes()
            click("Установить")
            await("install started") { fake.isInstallSplashScreenVisible }
        }
    }

    @Test fun startUpInitialisesWorkManagerWithHiltAndOnAPairedStartRearmsSchedulesAndSyncsSims() {
        // The Application's start-up has already initialised WorkManager; comparing worker
        // factories shows it was set up with the app's Hilt factory.
        val workManager = WorkManager.getInstance(app) as WorkManagerImpl
        assertSame(app.workerFactory, workManager.configuration.workerFactory)
        // A worker built through that factory must be the real RelayKeepAliveWorker class.
        val worker = TestListenableWorkerBuilder.from(app, RelayKeepAliveWorker::class.java).setWorkerFactory(app.workerFactory).build()
        assertTrue(worker is RelayKeepAliveWorker)

        // The next start of the process finds the phone paired, with two SIMs and a scheduled SMS.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Two active SIMs, ids 11 and 12, in slots 0 and 1, which the sync should report to the
        // cloud for this device.
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfoList(
            listOf(
                SubscriptionInfoBuilder.newBuilder().setId(11).setSimSlotIndex(0).setCarrierName("Alpha").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(12).setSimSlotIndex(1).setCarrierName("Beta").buildSubscriptionInfo(),
            ),
        )
        val deviceId = pairAndCompleteOnboarding(gatewayEnabled = true)
        val now = System.currentTimeMillis()
        // A scheduled SMS one hour ahead (3,600,000 ms), stored through the same Room store the
        // app uses, so that the restart has something to re-arm.
        runBlocking {
            RoomScheduledSmsStore(DataModule.provideDatabase(app).scheduledSmsDao())
                .put(ScheduledSms("later", "+79161234567", "Hi", now + 3_600_000, null, 0, createdAt = now))
        }
        // Clears WorkManager's static delegate and its private default instance so the onCreate
        // below can initialise it again; reflection is needed because the field is private.
        WorkManagerImpl.setDelegate(null)
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        // Calling onCreate again on the same application plays the next process start with the
        // paired state already in place.
        app.onCreate()

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Maps each scheduled alarm to the intent its PendingIntent wraps, so the target receiver
        // and extras can be checked.
        fun armed() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent }
        await("scheduled SMS re-armed") {
            armed().any { it.component?.className == ScheduledSmsReceiver::class.java.name && it.getStringExtra(ScheduledSmsReceiver.EXTRA_ID) == "later" }
        }
        assertTrue(armed().any { it.component?.className == RelayForceStopRecoveryReceiver::class.java.name })
        // The keep-alive is unique work, so exactly one entry must exist under relay_keep_alive.
        val keepAlive = WorkManager.getInstance(app).getWorkInfosForUniqueWork("relay_keep_alive").get()
        assertEquals(1, keepAlive.size)
        // SIM sync goes over the network, so it is awaited until the cloud holds both SIMs for
        // this device id.
        await("SIMs synced") { cloud.sims.count { it.deviceId == deviceId } == 2 }
    }

    @Test fun theChosenLanguageAppliesToTheActivitysResources() {
        // Stored before launch so the activity's resources are created with the Russian locale.
        LocalePrefs.setLanguageOverride(app, "ru")
        launch().use {
            it.onActivity { activity ->
                assertEquals("ru", activity.resources.configuration.locales[0].language)
                assertEquals("Начать", activity.getString(R.string.welcome_cta))
            }
        }
    }
}
