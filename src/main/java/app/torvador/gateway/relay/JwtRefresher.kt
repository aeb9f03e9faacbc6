package app.torvador.gateway.relay

import app.torvador.gateway.core.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Re-acquires the agent's auth JWT from the server when the stored one is missing or no longer valid.
 *
 * When the persisted JWT is not valid, the agent POSTs the device token to `/v1/auth/device-token`
 * and stores the returned access token together with its expiry.
 *
 * Outcomes:
 *  - VALID:       local check passed OR server responded 200 with a fresh JWT.
 *  - UNLINKED:    no device token on file OR server returned 401/403/410.
 *  - UNREACHABLE: any other HTTP error, a response without a usable token, or a transport failure
 *                 that persisted through one automatic retry.
 */
class JwtRefresher(private val deviceTokenStore: DeviceTokenStore) {

    private val logTag = "JwtRefresher"

    /** Convenience boolean: true when [ensure] reports a valid JWT. */
    suspend fun ensureValid(): Boolean = ensure() == JwtRefreshResult.VALID

    /**
     * Ensure the agent holds a usable auth JWT, refreshing it from the server if needed.
     * Performs exactly one automatic retry on transport failure.
     * Does NOT manage the persistent device token.
     */
    suspend fun ensure(): JwtRefreshResult {
        // A non-null result means the server answered or no request was needed, so only a
        // transport failure (null) falls through to the retry.
        ensureOnce()?.let { return it }

        Logger.w(logTag, "ensure: transport failure — retrying once")

        // A second null is mapped to UNREACHABLE, so at most two requests are made per call.
        return ensureOnce() ?: JwtRefreshResult.UNREACHABLE
    }

    /**
     * A single attempt to read or refresh the JWT.
     *
     * Returns:
     *  - A [JwtRefreshResult] when the server answered or no request was needed.
     *  - null on a transport failure so [ensure] can retry once.
     */
    private suspend fun ensureOnce(): JwtRefreshResult? = withContext(Dispatchers.IO) {
        // Returning early skips the network entirely while the stored JWT still passes the local
        // check.
        if (deviceTokenStore.isAuthJwtValid()) {
            return@withContext JwtRefreshResult.VALID
        }

        // No valid JWT: try to re-acquire one using the persistent device token.
        val deviceToken = deviceTokenStore.token()
        if (deviceToken.isNullOrBlank()) {
            return@withContext JwtRefreshResult.UNLINKED
        }

        // Trimming a trailing slash keeps the path from becoming "//v1/..." when the server URL
        // ends in '/'.
        val url = runCatching { URL("${deviceTokenStore.serverUrl().trimEnd('/')}/v1/auth/device-token") }
            .getOrElse { return@withContext null }
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.doInput = true
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            val payload = JSONObject().apply { put("deviceToken", deviceToken) }.toString()
            connection.outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }

            val status = connection.responseCode

            // Any non-200 status returns a result instead of null, so HTTP errors never trigger
            // the retry in ensure.
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.w(logTag, "ensure: HTTP $status")
                // The server no longer accepts the device token: drop the stored JWT.
                if (status == HttpURLConnection.HTTP_UNAUTHORIZED  // 401
                    || status == HttpURLConnection.HTTP_FORBIDDEN    // 403
                    || status == HttpURLConnection.HTTP_GONE
                ) {
                    // The device token itself is left in place; only the JWT is cleared.
                    deviceTokenStore.clearAuthJwt()
                    return@withContext JwtRefreshResult.UNLINKED
                }
                // Other HTTP errors are reported as UNREACHABLE without a retry.
                return@withContext JwtRefreshResult.UNREACHABLE
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            val accessToken = json.optString("accessToken", "")
            // A missing, zero or negative "expiresIn" falls back to "expires_in"; if both are
            // absent the value stays 0 and the response is rejected below.
            val expiresIn = json.optLong("expiresIn", 0L).takeIf { it > 0 }
                ?: json.optLong("expires_in", 0L)

            if (accessToken.isNotBlank() && expiresIn > 0) {
                // expiresIn is in seconds: 3600 becomes an expiry 3,600,000 ms from now.
                val expiresAtMillis = System.currentTimeMillis() + expiresIn * 1000L
                deviceTokenStore.setAuthJwt(accessToken, expiresAtMillis)
                Logger.i(logTag, "ensure: JWT refreshed, expires in ${expiresIn}s")
                return@withContext JwtRefreshResult.VALID
            }

            Logger.w(logTag, "ensure: response missing accessToken/expiresIn")
            return@withContext JwtRefreshResult.UNREACHABLE
        } catch (e: Exception) {
            // Network / I/O failure — transport failure; caller (ensure) retries once.
            Logger.w(logTag, "ensure: failed: ${e.message}")
            // Parse errors from JSONObject also land here, so a malformed 200 body is treated as a
            // transport failure and retried.
            return@withContext null
        } finally {
            // Runs on every path, including the early returns after the status check.
            connection.disconnect()
        }
    }
}
