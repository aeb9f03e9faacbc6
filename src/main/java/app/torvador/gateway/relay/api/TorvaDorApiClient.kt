/*
 * Wraps a lazily built Ktor HTTP client that talks JSON to a REST server for device, message,
 * forwarder, billing and diagnostics endpoints. Each public suspend method builds its URL from the
 * slash-trimmed server address plus a fixed path, adds the bearer header when a JWT exists, and
 * sends the request. The response then goes either through checkedBody, which decodes a DTO on
 * 2xx, or through an inline status check that throws ApiException. The call helper runs each
 * request on the IO dispatcher, logs any failure under the operation name and hands callers a
 * Result instead of a thrown error.
 */
package app.torvador.gateway.relay.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Outbound client toward the server. Every call attaches the JWT, when one
 * is set, as `Authorization: Bearer <jwt>`.
 *
 * Error policy: non-2xx -> ApiException. Every call runs through [call] on
 * the IO dispatcher, so thrown errors come back as a failed Result.
 */
class TorvaDorApiClient(
    private val serverUrl: String,
    private val authJwt: String?,
) {

    /**
     * Tag used by call when it logs a failed operation.
     */
    private val logTag = "TorvaDorApiClient"

    /**
     * Built on first use and then shared by every request this instance makes, so all calls use
     * the same JSON configuration.
     */
    private val client: HttpClient by lazy {
        HttpClient {
            install(ContentNegotiation) {
                // Unknown response fields are skipped rather than failing decoding, so the server
                // can add fields without breaking the DTOs here.
                json(Json { ignoreUnknownKeys = true })
            }
        }
    }

    /**
     * Decoding into DeviceListResponseDto happens only on 2xx; any other status becomes an
     * ApiException inside checkedBody.
     */
    suspend fun getDevices(): Result<DeviceListResponseDto> {
        return call("getDevices") {
            val response = client.get(urlFor("/v1/devices")) {
                authHeader(this)
            }
            checkedBody<DeviceListResponseDto>(response)
        }
    }

    /**
     * Sends a PATCH whose body holds only this one field, so other device settings are not part of
     * the request.
     */
    suspend fun setForwardReceived(deviceId: String, forwardReceived: Boolean): Result<DeviceSummaryDto> {
        return call("setForwardReceived") {
            // The same device PATCH endpoint serves forwardReceived, gatewayEnabled and
            // activeSimCount, each method sending a single key.
            val response = client.patch(urlFor("/v1/devices/$deviceId")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // Hand-built JSON string body.
                setBody("""{"forwardReceived":$forwardReceived}""")
            }
            checkedBody<DeviceSummaryDto>(response)
        }
    }

    /** User relay pause switch. */
    suspend fun setGatewayEnabled(deviceId: String, gatewayEnabled: Boolean): Result<DeviceSummaryDto> {
        return call("setGatewayEnabled") {
            val response = client.patch(urlFor("/v1/devices/$deviceId")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // Kotlin renders the Boolean as a bare true or false, so the string is valid JSON,
                // for example {"gatewayEnabled":false}.
                setBody("""{"gatewayEnabled":$gatewayEnabled}""")
            }
            checkedBody<DeviceSummaryDto>(response)
        }
    }

    /** Sets the device's `activeSimCount` on the server. */
    suspend fun setActiveSimCount(deviceId: String, activeSimCount: Int): Result<DeviceSummaryDto> {
        return call("setActiveSimCount") {
            val response = client.patch(urlFor("/v1/devices/$deviceId")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // The Int is written as a bare number, so activeSimCount 2 yields
                // {"activeSimCount":2}.
                setBody("""{"activeSimCount":$activeSimCount}""")
            }
            checkedBody<DeviceSummaryDto>(response)
        }
    }

    suspend fun getMessages(
        direction: String? = null,
        status: String? = null,
        limit: Int = 50,
    ): Result<MessageListResponseDto> {
        return call("getMessages") {
            // Only non-null filters go into the query, in the order direction, status, limit, and
            // limit is always present; direction "in", status null and the default limit give
            // "direction=in&limit=50".
            val query = buildList {
                if (direction != null) add("direction=$direction")
                if (status != null) add("status=$status")
                add("limit=$limit")
            }.joinToString("&")
            val response = client.get(urlFor("/v1/messages?$query")) {
                authHeader(this)
            }
            checkedBody<MessageListResponseDto>(response)
        }
    }

    suspend fun sendMessage(phoneNumber: String, text: String): Result<SendMessageResponseDto> {
        return call("sendMessage") {
            val response = client.post(urlFor("/v1/messages")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // With the JSON content type set, ContentNegotiation serializes the DTO into the
                // request body.
                setBody(SendMessageRequestDto(phoneNumber = phoneNumber, text = text))
            }
            checkedBody<SendMessageResponseDto>(response)
        }
    }

    suspend fun getMe(): Result<AuthMeResponseDto> {
        return call("getMe") {
            val response = client.get(urlFor("/v1/auth/me")) {
                authHeader(this)
            }
            checkedBody<AuthMeResponseDto>(response)
        }
    }

    suspend fun getSubscription(): Result<SubscriptionResponseDto> {
        return call("getSubscription") {
            val response = client.get(urlFor("/v1/billing/subscription")) {
                authHeader(this)
            }
            checkedBody<SubscriptionResponseDto>(response)
        }
    }

    // Lists the user's forwarders.
    suspend fun getForwarders(): Result<ForwarderListResponseDto> {
        return call("getForwarders") {
            val response = client.get(urlFor("/v1/forwarders")) {
                authHeader(this)
            }
            checkedBody<ForwarderListResponseDto>(response)
        }
    }

    // Creates a forwarder; filterMode defaults to "allow".
    suspend fun createForwarder(
        type: String,
        destination: String,
        filter: String? = null,
        filterMode: String? = "allow",
        senderFilter: String? = null,
        botToken: String? = null,
        role: String? = "primary",
    ): Result<ForwarderDto> {
        return call("createForwarder") {
            val response = client.post(urlFor("/v1/forwarders")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // An explicit null for filterMode or role is replaced by "allow" or "primary", so
                // the request always carries a value for both fields, while the other nullable
                // fields pass through as given.
                setBody(CreateForwarderRequestDto(
                    type = type, destination = destination, filter = filter,
                    filterMode = filterMode ?: "allow", senderFilter = senderFilter,
                    botToken = botToken, role = role ?: "primary",
                ))
            }
            checkedBody<ForwarderDto>(response)
        }
    }

    // Deletes a forwarder by id.
    suspend fun deleteForwarder(id: String): Result<Unit> {
        return call("deleteForwarder") {
            val response = client.delete(urlFor("/v1/forwarders/$id")) {
                authHeader(this)
            }
            // No response body is decoded here; only the status matters, and on failure the raw
            // body text becomes the exception message.
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, response.bodyAsText())
            }
        }
    }

    // Registers this device's push token with the server.
    suspend fun registerPushToken(provider: String, token: String): Result<Unit> {
        return call("registerPushToken") {
            val response = client.post(urlFor("/v1/devices/push-token")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // The provider and token are passed positionally, so they must stay in the order
                // PushTokenRequestDto declares.
                setBody(PushTokenRequestDto(provider, token))
            }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, response.bodyAsText())
            }
        }
    }

    /** Uploads the user's SIM names. */
    suspend fun syncSims(sims: List<SimNamingDto>): Result<SyncSimsResponseDto> {
        return call("syncSims") {
            val response = client.post(urlFor("/v1/devices/sims/sync")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                setBody(SyncSimsRequestDto(sims = sims))
            }
            checkedBody<SyncSimsResponseDto>(response)
        }
    }

    // Reports that a forwarder fired.
    suspend fun reportForwarderFired(id: String): Result<Unit> {
        return call("reportForwarderFired") {
            // The POST carries no body; the forwarder id in the path is the whole request.
            val response = client.post(urlFor("/v1/forwarders/$id/fired")) { authHeader(this) }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, response.bodyAsText())
            }
        }
    }

    // Starts the messenger pairing flow for [channel]; returns the link URL.
    suspend fun messengerLink(channel: String): Result<String> =
        call("messengerLink") {
            val response = client.post(urlFor("/v1/forwarders/messenger-link")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                // Building a JsonObject and converting it to a string lets the serializer escape
                // the channel value instead of pasting it into hand-written JSON.
                setBody(buildJsonObject {
                    put("channel", channel)
                }.toString())
            }
            // The body is read once as text before the status check, so the same text serves both
            // the error message and the JSON parse.
            val text = response.bodyAsText()
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, text)
            }
            // A missing "url" key throws ApiException carrying the success status and the raw
            // text; a body that is not a JSON object throws during parsing, and call turns either
            // case into a failed Result.
            Json.parseToJsonElement(text).jsonObject["url"]?.jsonPrimitive?.content
                ?: throw ApiException(response.status.value, text)
        }

    // Reports that an SMS forwarder sent its message.
    suspend fun reportForwardSmsSent(id: String): Result<Unit> {
        return call("reportForwardSmsSent") {
            val response = client.post(urlFor("/v1/forwarders/$id/sms-sent")) { authHeader(this) }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, response.bodyAsText())
            }
        }
    }

    // Email relay leg: POSTs an SMS as {sender, text} to the forwarder.
    // Returns the server's status code on success.
    suspend fun forwardEmail(id: String, sender: String, text: String): Result<Int> {
        return call("forwardEmail") {
            val response = client.post(urlFor("/v1/forwarders/$id/forward-email")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("sender", sender)
                    put("text", text)
                }.toString())
            }
            // The status is captured first so the success branch can return it, for example 202
            // when the server answers Accepted.
            val status = response.status.value
            if (!response.status.isSuccess()) {
                throw ApiException(status, response.bodyAsText())
            }
            status
        }
    }

    // MAX relay leg: POSTs an SMS as {sender, text} to the forwarder.
    // Returns the server's status code on success.
    suspend fun forwardMax(id: String, sender: String, text: String): Result<Int> {
        return call("forwardMax") {
            // Mirrors forwardEmail and forwardTelegram except for the path suffix, so changes to
            // the request shape need to be made in all three.
            val response = client.post(urlFor("/v1/forwarders/$id/forward-max")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("sender", sender)
                    put("text", text)
                }.toString())
            }
            val status = response.status.value
            if (!response.status.isSuccess()) {
                throw ApiException(status, response.bodyAsText())
            }
            status
        }
    }

    // Telegram relay leg: POSTs an SMS as {sender, text} to the forwarder.
    // Returns the server's status code on success.
    suspend fun forwardTelegram(id: String, sender: String, text: String): Result<Int> {
        return call("forwardTelegram") {
            val response = client.post(urlFor("/v1/forwarders/$id/forward-telegram")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("sender", sender)
                    put("text", text)
                }.toString())
            }
            val status = response.status.value
            if (!response.status.isSuccess()) {
                throw ApiException(status, response.bodyAsText())
            }
            status
        }
    }

    // Uploads a diagnostics log as `{deviceId, appVersion, body}`; null
    // deviceId/appVersion are left out. Non-success throws ApiException.
    suspend fun postDiagnostics(deviceId: String?, appVersion: String?, body: String): Result<Unit> {
        return call("postDiagnostics") {
            val response = client.post(urlFor("/v1/diagnostics/logs")) {
                authHeader(this)
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    // The let calls skip the put for null values, so deviceId null and appVersion
                    // "1.0" give {"appVersion":"1.0","body":…} with no deviceId key.
                    deviceId?.let { put("deviceId", it) }
                    appVersion?.let { put("appVersion", it) }
                    put("body", body)
                }.toString())
            }
            if (!response.status.isSuccess()) {
                throw ApiException(response.status.value, response.bodyAsText())
            }
        }
    }

    /**
     * Takes the builder explicitly because it is called from inside each request lambda, where
     * this is the HttpRequestBuilder.
     */
    private fun authHeader(builder: HttpRequestBuilder) {
        // With no JWT the request is sent with no Authorization header at all.
        if (authJwt != null) {
            builder.header(HttpHeaders.Authorization, "Bearer $authJwt")
        }
    }

    /**
     * Joins the trimmed base with a path that always starts with a slash, so a serverUrl ending in
     * "/api//" plus "/v1/devices" gives ".../api/v1/devices" with a single slash.
     */
    private fun urlFor(path: String): String = base + path

    /**
     * Inline and reified so that body<T>() keeps the concrete DTO type at each call site; a
     * non-2xx status reads the body as text and throws ApiException with the status code.
     */
    private suspend inline fun <reified T> checkedBody(response: HttpResponse): T {
        if (response.status.isSuccess()) {
            return response.body<T>()
        }
        throw ApiException(response.status.value, response.bodyAsText())
    }

    /**
     * The suspend block runs on Dispatchers.IO, so callers on the main thread do not block while
     * the request is in flight.
     */
    private suspend fun <T> call(op: String, block: suspend () -> T): Result<T> =
        withContext(Dispatchers.IO) {
            // runCatching wraps a returned value as success and any thrown exception, including
            // ApiException and decoding errors, as failure, logging a warning tagged with op
            // first.
            runCatching { block() }.onFailure { Log.w(logTag, "$op failed", it) }
        }

    /**
     * Recomputed on each access; trimEnd removes every trailing slash, not just one.
     */
    private val base: String get() = serverUrl.trimEnd('/')
}
