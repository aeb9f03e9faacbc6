package app.torvador.gateway

import android.Manifest
import app.torvador.cloudstub.CloudStub
import app.torvador.devicestub.AndroidKeyStoreStandIn
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.DeviceTokenStore
import app.torvador.gateway.relay.RelayForegroundService
import app.torvador.gateway.server.auth.CredentialsStore
import java.net.HttpURLConnection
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
    private val cloud = CloudStub(0).start()

    @After fun stop() = cloud.stop()

    private fun get(url: String, auth: String? = null): Int =
        (URL(url).openConnection() as HttpURLConnection).run {
            auth?.let { setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
            responseCode.also { disconnect() }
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
            assertEquals(401, get("http://127.0.0.1:$port/v1/messages"))
            assertTrue(CredentialsStore(app).ensureInitialized().second.isEmpty())
        } finally {
            service.destroy()
        }
        waitFor { !cloud.connectedDevices.contains(paired.deviceId) }
    }
}
