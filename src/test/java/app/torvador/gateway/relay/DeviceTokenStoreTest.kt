/*
 * Checks that DeviceTokenStore keeps its values in storage shared across instances. Values written
 * by one instance are read back by a new instance and by the instance Hilt provides. The access
 * token counts as valid only before its expiry time, and a blank server URL reads as the default.
 */
package app.torvador.gateway.relay

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import app.torvador.gateway.AppTestBase
import dagger.hilt.android.EntryPointAccessors

/** On the Hilt app, so the injected instance is Hilt's own. */
class DeviceTokenStoreTest : AppTestBase() {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test fun valuesWrittenThroughOneInstanceAreReadThroughAnotherAndHilts() {
        val writer = DeviceTokenStore(context)
        // Before any URL is written, the store reports the default.
        assertEquals(DeviceTokenStore.DEFAULT_SERVER_URL, writer.serverUrl())
        writer.setToken("dt-1")
        writer.setServerUrl("http://127.0.0.1:8090/")
        writer.setDeviceId("dev-7")
        writer.setGatewayEnabled(false)
        writer.setSendDelaySeconds(12)

        // The Hilt instance comes through RelayForceStopRecoveryEntryPoint, and it must see the
        // same values as a directly built store.
        for (reader in listOf(DeviceTokenStore(context), EntryPointAccessors.fromApplication(context, RelayForceStopRecoveryEntryPoint::class.java).deviceTokenStore())) {
            assertEquals("dt-1", reader.token())
            assertEquals("http://127.0.0.1:8090/", reader.serverUrl())
            assertEquals("dev-7", reader.deviceId())
            assertFalse(reader.gatewayEnabled())
            assertEquals(12, reader.sendDelaySeconds())
        }
        writer.clearToken()
        // After clearToken, a new instance reads the token as null.
        assertNull(DeviceTokenStore(context).token())
    }

    @Test fun accessTokenIsValidOnlyUntilItExpires() {
        val store = DeviceTokenStore(context)
        assertFalse(store.isAuthJwtValid())
        store.setAuthJwt("jwt", System.currentTimeMillis() + 60_000)
        assertTrue(DeviceTokenStore(context).isAuthJwtValid())
        // An expiry one millisecond in the past already counts as invalid.
        store.setAuthJwt("jwt", System.currentTimeMillis() - 1)
        assertFalse(store.isAuthJwtValid())
        store.setAuthJwt("jwt", System.currentTimeMillis() + 60_000)
        // clearAuthJwt invalidates even a token whose expiry is still a minute away, and authJwt
        // then reads null.
        store.clearAuthJwt()
        assertFalse(store.isAuthJwtValid())
        assertNull(store.authJwt())
    }

    @Test fun blankServerUrlFallsBackToTheDefault() {
        val store = DeviceTokenStore(context)
        // An empty string is stored and then read back as the default URL.
        store.setServerUrl("")
        assertEquals(DeviceTokenStore.DEFAULT_SERVER_URL, store.serverUrl())
    }
}
