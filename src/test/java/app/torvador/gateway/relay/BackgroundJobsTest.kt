/*
 * Exercises the relay's background pieces against CloudStub: push-token upload, wake-up pushes,
 * SIM list sync, access-token refresh, and the health monitor with its power warning. Most tests
 * first pair through PairingRepository and write the server URL, device token and device id into
 * DeviceTokenStore by hand, then obtain the components through Hilt entry points on the
 * application. Outcomes are read from the stub's recorded push tokens, SIMs and connections, from
 * the shadow application's started services and from the notification manager. waitFor polls for
 * changes made on other threads, while settle waits out a fixed time when the expected result is
 * that nothing happens.
 */
package app.torvador.gateway.relay

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.telephony.SubscriptionManager
import app.torvador.cloudstub.CloudStub
import app.torvador.cloudstub.PushToken
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.AppTestBase
import app.torvador.gateway.TorvaDorApplication
import app.torvador.gateway.health.PowerSettingsRedirectActivity
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.api.TorvaDorApiClient
import app.torvador.gateway.relay.push.PushBootstrap
import app.torvador.gateway.relay.push.PushWakeupEntryPoint
import app.torvador.gateway.relay.push.PushWakeupService
import app.torvador.gateway.sims.SimSyncEntryPoint
import com.google.firebase.messaging.RemoteMessage
import dagger.hilt.android.EntryPointAccessors
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The background jobs that keep the cloud and the owner informed, against the cloud stand-in. */
class BackgroundJobsTest : AppTestBase() {
    /**
     * Port 0 picks a free port, and each test instance gets its own stub, which is stopped after
     * the test.
     */
    private val cloud = CloudStub(0).start()
    /**
     * The cast gives the TorvaDorApplication instance from which the entry points below are read.
     */
    private val app = RuntimeEnvironment.getApplication() as TorvaDorApplication
    private val store = DeviceTokenStore(app)

    @After fun stop() = cloud.stop()

    /** Pairs with the stand-in as onboarding does (device token only; the access token comes later). */
    private fun pair(): String {
        // No access token is written here. The JWT refresher test relies on that, because its
        // first ensure must fetch one itself.
        val paired = runBlocking { PairingRepository().consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") } as PairingResult.Success
        store.setServerUrl(cloud.baseUrl)
        store.setToken(paired.deviceToken)
        store.setDeviceId(paired.deviceId)
        return paired.deviceId
    }

    /**
     * The display names are SIM0 and SIM1, but the SIM sync test expects the carrier names in the
     * stub. A different second carrier changes the set the syncer sees.
     */
    private fun twoSims(secondCarrier: String = "MTS") {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        fun sim(id: Int, slot: Int, carrier: String) = SubscriptionInfoBuilder.newBuilder()
            .setId(id).setSimSlotIndex(slot).setCarrierName(carrier).setDisplayName("SIM$slot").buildSubscriptionInfo()
        shadowOf(app.getSystemService(SubscriptionManager::class.java))
            .setActiveSubscriptionInfos(sim(1, 0, "Beeline"), sim(2, 1, secondCarrier))
    }

    /** Lets background work that should do nothing have its chance to do something. */
    private fun settle(ms: Long = 1_000) {
        // For example, settle() returns about one second after it is called.
        val until = System.currentTimeMillis() + ms
        waitFor { System.currentTimeMillis() >= until }
    }

    @Test fun pushTokenReachesTheCloudFromTheProviderAndAfterPairing() {
        // The syncer comes from the application's Hilt graph, and its lastToken shows what the
        // service handed over.
        val syncer = EntryPointAccessors.fromApplication(app, PushWakeupEntryPoint::class.java).pushTokenSyncer()
        val service = Robolectric.buildService(PushWakeupService::class.java).create().get()

        // Before pairing the token is only remembered; pairing then hands it to the cloud.
        service.onNewToken("tok-early")
        waitFor { syncer.lastToken == "tok-early" }
        // The 300 ms pause gives an early upload time to show up before the stub is checked for
        // emptiness.
        settle(300)
        assertTrue(cloud.pushTokens.isEmpty())
        val deviceId = pair()
        PushBootstrap.resyncAfterPairing(syncer)
        // The stub must then hold exactly one entry: this device, the fcm provider and the
        // remembered token.
        waitFor { cloud.pushTokens == listOf(PushToken(deviceId, "fcm", "tok-early")) }

        // A token the provider rotates while paired goes straight to the cloud.
        service.onNewToken("tok-rotated")
        // The expected list still has one entry, so the rotated token replaces the earlier one in
        // the stub instead of being added next to it.
        waitFor { cloud.pushTokens == listOf(PushToken(deviceId, "fcm", "tok-rotated")) }
    }

    @Test fun pushMessageStartsTheRelayOnlyWhilePairedAndEnabled() {
        val service = Robolectric.buildService(PushWakeupService::class.java).create().get()
        val shadowApp = shadowOf(app)
        shadowApp.clearStartedServices()  // the app start launches SmsGatewayService
        val wake = RemoteMessage(mapOf("type" to "wake"))
        // Checks that the manifest routes the Firebase messaging action within this package only
        // to PushWakeupService, the handler driven below.
        val handlers = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        assertEquals(listOf(PushWakeupService::class.java.name), handlers.map { it.serviceInfo.name })

        service.onMessageReceived(wake)
        // nextStartedService returns null when nothing was started since the queue was cleared, so
        // one null read proves the push started no service.
        assertNull("not paired", shadowApp.nextStartedService)

        pair()
        service.onMessageReceived(wake)
        // nextStartedService also consumes this entry, so the later null check sees only what the
        // third push starts.
        assertEquals(RelayForegroundService::class.java.name, shadowApp.nextStartedService?.component?.className)

        store.setGatewayEnabled(false)
        service.onMessageReceived(wake)
        assertNull("gateway turned off", shadowApp.nextStartedService)
    }

    @Test fun simListReachesTheCloudOnceAndNotAgainWhileUnchanged() {
        twoSims()
        val deviceId = pair()
        val syncer = EntryPointAccessors.fromApplication(app, SimSyncEntryPoint::class.java).simListSyncer()

        syncer.sync()
        waitFor { cloud.sims.filter { it.deviceId == deviceId }.map { it.slot to it.name } == listOf(0 to "Beeline", 1 to "MTS") }

        // The same set again is not uploaded.
        val uploads = cloud.simSyncCount
        // simSyncCount counts uploads the stub accepted. Taking it after the first sync lets the
        // unchanged second sync be checked as adding none.
        syncer.sync()
        settle()
        assertEquals(uploads, cloud.simSyncCount)

        // A changed set is sent again.
        twoSims(secondCarrier = "Tele2")
        // Only the second carrier's name changed, and that alone makes this sync upload once more.
        syncer.sync()
        waitFor { cloud.simSyncCount == uploads + 1 }
    }

    @Test fun jwtRefresherStoresAFreshTokenAndReportsUnlinkedAndUnreachable() = runBlocking {
        pair()
        val refresher = JwtRefresher(store)

        // Pairing stored no access token, so VALID here means ensure obtained one and stored it,
        // and the API then accepts that token.
        assertEquals(JwtRefreshResult.VALID, refresher.ensure())
        assertTrue(store.isAuthJwtValid())
        assertTrue(TorvaDorApiClient(store.serverUrl(), store.authJwt()).getDevices().isSuccess)

        val deviceToken = store.token()!!
        store.clearAuthJwt()
        // With the access token cleared, ensure has to use the device token. The stub does not
        // know this one, which yields UNLINKED, and the store keeps the device token as it was
        // set.
        store.setToken("dt_unknown")
        assertEquals(JwtRefreshResult.UNLINKED, refresher.ensure())
        assertNull(store.authJwt())
        assertEquals("dt_unknown", store.token())

        store.setToken(deviceToken)
        cloud.stop()
        // With the stub stopped the request cannot connect, which yields UNREACHABLE, and no
        // access token is stored in that case.
        assertEquals(JwtRefreshResult.UNREACHABLE, refresher.ensure())
        assertNull(store.authJwt())
    }

    @Test fun healthMonitorReportsLimitedAndWorkingAndThePowerWarningComesAndGoes() {
        AndroidKeyStoreStandIn.install()
        // The permissions, the two SIMs, the battery-optimization exemption and the pairing are
        // all put in their good state first, so the first self-check can report WORKING.
        val all = arrayOf(Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app).grantPermissions(*all)
        twoSims()
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        val deviceId = pair()
        // The relay reads its server port from this property. A socket opened on port 0 and closed
        // at once gives a free port number.
        System.setProperty(RelayForegroundService.SERVER_PORT_PROPERTY, ServerSocket(0).use { it.localPort }.toString())
        // startCommand(0, 1) passes flags 0 and start id 1. The relay then connects to the stub,
        // which waitFor detects through connectedDevices.
        val relay = Robolectric.buildService(RelayForegroundService::class.java).create().startCommand(0, 1)
        try {
            waitFor { cloud.connectedDevices.contains(deviceId) }
            val entry = EntryPointAccessors.fromApplication(app, ForegroundServiceEntryPoint::class.java)
            val monitor = entry.gatewayHealthMonitor().apply { stop() }  // the checks below drive it
            val healthStore = EntryPointAccessors.fromApplication(app, GatewayHealthEntryPoint::class.java).gatewayHealthStore()

            val working = monitor.runSelfCheck()
            assertEquals(GatewayStatus.WORKING, working.status)
            // The two subscriptions from twoSims count as active SIMs.
            assertEquals(2, working.activeSimCount)
            assertTrue(working.permissions.all { it.granted })
            // runSelfCheck publishes its result to the health store as well as returning it.
            assertEquals(working, healthStore.health.value)

            // Denying one of the three permissions makes the status LIMITED. Granting it back
            // restores WORKING on the next check.
            shadowOf(app).denyPermissions(Manifest.permission.RECEIVE_SMS)
            val limited = monitor.runSelfCheck()
            assertEquals(GatewayStatus.LIMITED, limited.status)
            assertFalse(limited.permissions.first { it.id == "RECEIVE_SMS" }.granted)
            assertEquals(GatewayStatus.LIMITED, healthStore.health.value.status)
            shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS)
            assertEquals(GatewayStatus.WORKING, monitor.runSelfCheck().status)

            // Power warning: posted while restricted, not posted again the next minute, withdrawn when lifted.
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
            // Only notifications on this channel count as power warnings.
            fun warnings() = notifications.allNotifications.filter { it.channelId == "gateway_reliability" }
            assertTrue(warnings().isEmpty())
            power.setIgnoringBatteryOptimizations(app.packageName, false)
            monitor.runSelfCheck()
            // singleOrNull gives null both when no warning and when more than one warning was
            // posted, so the next assertion fails in either case.
            val warning = warnings().singleOrNull()
            assertNotNull(warning)
            // Tapping it opens the app's own (not exported) redirect to the power settings.
            val tap = shadowOf(warning!!.contentIntent).savedIntent.component!!
            assertEquals(PowerSettingsRedirectActivity::class.java.name, tap.className)
            assertFalse(app.packageManager.getActivityInfo(tap, 0).exported)
            monitor.runSelfCheck()
            // assertSame checks that a second check in the restricted state leaves the same
            // notification object, so no new warning was posted.
            assertSame(warning, warnings().single())
            power.setIgnoringBatteryOptimizations(app.packageName, true)
            monitor.runSelfCheck()
            assertTrue(warnings().isEmpty())

            // The link drops 40 s after the last check: the grace window starts at the drop.
            monitor.start()
            Thread.sleep(300) // its first checks
            // The private lastConnectedAtMs field is set by reflection to 40 s before now. This
            // happens after start's first checks have run, so those checks do not overwrite it.
            GatewayHealthMonitor::class.java.getDeclaredField("lastConnectedAtMs").apply { isAccessible = true }
                .setLong(monitor, System.currentTimeMillis() - 40_000)
            val droppedAt = System.currentTimeMillis()
            cloud.closeRelay(4001)
            // Waiting for a self-check stamped at or after droppedAt ensures the asserted state
            // comes from a check that ran after the close with code 4001.
            waitFor { healthStore.health.value.lastSelfCheckAtMs >= droppedAt }
            assertEquals(true to GatewayStatus.WORKING, healthStore.health.value.let { it.relayConnected to it.status })
            monitor.stop()
        } finally {
            // destroy runs even when an assertion fails, so the relay does not outlive the test.
            relay.destroy()
        }
    }
}
