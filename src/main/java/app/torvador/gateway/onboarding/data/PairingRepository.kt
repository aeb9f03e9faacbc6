package app.torvador.gateway.onboarding.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * Consumes the pairing API. The pasted pairing code is POSTed as
 * `{ code, deviceName, rebind?, sims? }` to `/v1/auth/pair/consume`. The
 * server returns `{ accessToken, deviceToken, deviceId, expiresIn }` on
 * HTTP 200.
 *
 * On 400 / 401 / 404 / 409 / 410 the `error` field of the body decides:
 * `device_exists`, `sim_slot_taken` and `device_limit_reached` surface as
 * `Rejected(reason, message)`, anything else as `InvalidCode`. Transport
 * errors surface as `NetworkError`; any other HTTP status as `Error` with
 * the code.
 *
 * The optional `sims` list carries per-slot display names. An empty list
 * (the default) leaves the `sims` field out of the request.
 */
class PairingRepository {

    /**
     * @param serverUrl base URL of the server; trailing slashes are ignored
     * @param code the pairing code the user pasted
     * @param deviceName human-readable label, e.g. [android.os.Build.MODEL]
     * @param sims per-SIM display names. Empty list = no `sims` field sent.
     * @param rebind when `true`, asks the server to overwrite an existing
     *   device for the same slot instead of rejecting with `device_exists`.
     * @return [PairingResult] describing the outcome.
     *
     * A transport failure ([PairingResult.NetworkError]) is retried once
     * before being returned. HTTP-status responses are returned as they are.
     */
    suspend fun consumePairCode(
        serverUrl: String,
        code: String,
        deviceName: String,
        sims: List<SimNaming> = emptyList(),
        rebind: Boolean = false,
    ): PairingResult {
        val firstAttempt = consumePairCodeOnce(serverUrl, code, deviceName, sims, rebind)
        // Only NetworkError triggers a retry, so at most two requests are sent; a rejected,
        // invalid or malformed response is returned at once, since resending the same code would
        // not change it.
        if (firstAttempt !is PairingResult.NetworkError) return firstAttempt
        Timber.tag("PairingRepository").w("pair/consume transport failure — retrying once")
        return consumePairCodeOnce(serverUrl, code, deviceName, sims, rebind)
    }

    /** Single consume attempt. Transport failures surface as [PairingResult.NetworkError]. */
    private suspend fun consumePairCodeOnce(
        serverUrl: String,
        code: String,
        deviceName: String,
        sims: List<SimNaming> = emptyList(),
        rebind: Boolean = false,
    ): PairingResult = withContext(Dispatchers.IO) {
        val endpoint = "${serverUrl.trimEnd('/')}/v1/auth/pair/consume"
        // A URL typed without its scheme fails like a transport error instead of throwing.
        val url = runCatching { URL(endpoint) }.getOrElse { return@withContext PairingResult.NetworkError }
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            doInput = true
            // Bounded timeouts so a dead network cannot block pairing forever.
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val body = buildRequestBody(code, deviceName, sims, rebind)
            // The body must be written and the stream closed before responseCode is read, since
            // reading the status sends the request.
            connection.outputStream.use { os ->
                os.write(body.toByteArray(Charsets.UTF_8))
            }

            val status = connection.responseCode
            when (status) {
                HttpURLConnection.HTTP_OK -> {
                    val text = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val json = JSONObject(text)
                    val access = json.optString("accessToken", "")
                    val deviceToken = json.optString("deviceToken", "")
                    val deviceId = json.optString("deviceId", "")
                    // Prefer a positive `expiresIn`, otherwise fall back to `expires_in`.
                    val expiresIn = json.optLong("expiresIn", 0).takeIf { it > 0 }
                        ?: json.optLong("expires_in", 0)
                    // A 200 is only a Success when both tokens and a positive lifetime are
                    // present; a blank deviceId is still accepted, so callers must not assume it
                    // is set.
                    if (access.isBlank() || deviceToken.isBlank() || expiresIn <= 0) {
                        Timber.tag("PairingRepository").w(
                            "pair/consume 200 but response missing accessToken/deviceToken/expiresIn"
                        )
                        PairingResult.Error("server response missing fields")
                    } else {
                        PairingResult.Success(
                            accessToken = access,
                            deviceToken = deviceToken,
                            deviceId = deviceId,
                            expiresInSeconds = expiresIn,
                            // Whether the server rebound an existing device.
                            rebound = json.optBoolean("rebound", false),
                        )
                    }
                }
                // These statuses are read for the server's `error` field; a missing, empty or
                // non-JSON error body yields an empty errType and falls through to InvalidCode.
                404, 400, 401, 409, 410 -> {
                    val errBody = runCatching {
                        // errorStream can be null when the server sent no body, and reading it can
                        // throw; both collapse to an empty string so logging and parsing still
                        // run.
                        connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    }.getOrNull().orEmpty()
                    val errJson = runCatching { JSONObject(errBody) }.getOrNull()
                    val errType = errJson?.optString("error").orEmpty()
                    Timber.tag("PairingRepository").w(
                        "pair/consume HTTP $status error=$errType body=$errBody"
                    )
                    when (errType) {
                        "device_exists",
                        "sim_slot_taken",
                        "device_limit_reached" -> {
                            // A missing `message` becomes an empty string, so the reason code is
                            // the only field guaranteed to be meaningful.
                            PairingResult.Rejected(errType, errJson?.optString("message").orEmpty())
                        }
                        else -> {
                            // Any other client error maps to InvalidCode in the UI.
                            PairingResult.InvalidCode
                        }
                    }
                }
                else -> {
                    val errBody = runCatching {
                        connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    }.getOrNull().orEmpty()
                    Timber.tag("PairingRepository").w(
                        "pair/consume returned HTTP $status; body=$errBody"
                    )
                    PairingResult.Error("HTTP $status")
                }
            }
        } catch (e: SocketTimeoutException) {
            Timber.tag("PairingRepository").w(e, "pair/consume timeout")
            PairingResult.NetworkError
        } catch (e: UnknownHostException) {
            Timber.tag("PairingRepository").w(e, "pair/consume DNS failure")
            PairingResult.NetworkError
        } catch (e: IOException) {
            Timber.tag("PairingRepository").w(e, "pair/consume IO failure")
            PairingResult.NetworkError
        } catch (t: Exception) {
            Timber.tag("PairingRepository").w(t, "pair/consume unexpected error: ${t.message}")
            PairingResult.Error(t.message ?: t.javaClass.simpleName)
        } finally {
            // Runs on every path, including early catches, so each attempt releases its own
            // connection before a retry opens a new one.
            connection.disconnect()
        }
    }

    companion object {
        const val MAX_SIM_NAME_LENGTH = 64

        /**
         * Build the `/v1/auth/pair/consume` body. Public so the wire format
         * can be checked without an HTTP server.
         *
         *   - `rebind` is only added when `true`.
         *   - `sims` is only added when at least one entry survives
         *     [sanitizeSims].
         */
        fun buildRequestBody(
            code: String,
            deviceName: String,
            sims: List<SimNaming>,
            rebind: Boolean = false,
        ): String {
            val payload = JSONObject()
                .put("code", code)
                .put("deviceName", deviceName)
            if (rebind) {
                payload.put("rebind", true)
            }
            val sanitized = sanitizeSims(sims)
            // If every name is blank after sanitizing, the `sims` key is left out entirely rather
            // than sent as an empty array.
            if (sanitized.isNotEmpty()) {
                val simsArray = JSONArray()
                for (naming in sanitized) {
                    simsArray.put(
                        JSONObject()
                            .put("slot", naming.slot)
                            .put("name", naming.name),
                    )
                }
                payload.put("sims", simsArray)
            }
            return payload.toString()
        }

        /**
         * Sanitize SIM display names:
         *   * trim leading/trailing whitespace,
         *   * truncate to [MAX_SIM_NAME_LENGTH] characters,
         *   * drop entries whose name is empty after trimming.
         */
        fun sanitizeSims(sims: List<SimNaming>): List<SimNaming> {
            return sims.mapNotNull { naming ->
                val trimmed = naming.name.trim().take(MAX_SIM_NAME_LENGTH)
                // A name of only whitespace is dropped rather than sent empty; slots are passed
                // through unchanged and duplicates are not merged.
                if (trimmed.isEmpty()) null else SimNaming(slot = naming.slot, name = trimmed)
            }
        }
    }
}
