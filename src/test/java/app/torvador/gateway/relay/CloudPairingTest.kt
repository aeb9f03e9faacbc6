package app.torvador.gateway.relay

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import app.torvador.cloudstub.CloudStub
import app.torvador.gateway.onboarding.data.PairingRepository
import app.torvador.gateway.onboarding.data.PairingResult
import app.torvador.gateway.relay.api.TorvaDorApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Pairing through the app's own PairingRepository against the cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CloudPairingTest {
    private val cloud = CloudStub(0).start()

    @After fun stop() = cloud.stop()

    @Test fun pairsWithTheCodeThenReadsDevicesWithTheStoredTokens() = runBlocking {
        val repo = PairingRepository()
        assertTrue(repo.consumePairCode(cloud.baseUrl, "000000", "Pixel") !is PairingResult.Success)
        assertEquals(PairingResult.NetworkError, repo.consumePairCode(cloud.baseUrl.removePrefix("http://"), cloud.pairingCode, "Pixel"))
        val paired = repo.consumePairCode(cloud.baseUrl, cloud.pairingCode, "Pixel") as PairingResult.Success

        val store = DeviceTokenStore(ApplicationProvider.getApplicationContext<Application>())
        store.setServerUrl(cloud.baseUrl)
        store.setToken(paired.deviceToken)
        store.setDeviceId(paired.deviceId)
        // The relative lifetime becomes an absolute deadline in milliseconds; for example, 3600
        // seconds gives now plus 3,600,000 ms.
        store.setAuthJwt(paired.accessToken, System.currentTimeMillis() + paired.expiresInSeconds * 1000)

        val devices = TorvaDorApiClient(store.serverUrl(), store.authJwt()).getDevices().getOrThrow()
        assertEquals(listOf(paired.deviceId), devices.devices.map { it.id })
        // A token the server does not accept makes getDevices return a failed Result instead of
        // throwing.
        assertTrue(TorvaDorApiClient(store.serverUrl(), "bogus").getDevices().isFailure)
    }
}
