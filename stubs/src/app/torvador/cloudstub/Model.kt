// Stand-in for the cloud server, for local runs and tests; not the real server.
// The records it keeps and the request bodies it reads, with the JSON field names the app uses.
package app.torvador.cloudstub

import io.ktor.http.HttpStatusCode
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A paired phone; serialized as it is for GET /v1/devices and PATCH /v1/devices/{id}. */
@Serializable
data class Device(
    val id: String,
    val name: String,
    val online: Boolean = false,
    val lastSeenAt: String? = null,
    val revoked: Boolean = false,
    val createdAt: String,
    val forwardReceived: Boolean = true,
    val activeSimCount: Int = 1,
    val active: Boolean = true,
    val parentDeviceId: String? = null,
    val simSlot: Int? = null,
    val gatewayEnabled: Boolean = true,
)

@Serializable
data class Message(
    val id: String,
    val userId: String,
    val deviceId: String?,
    val deviceName: String?,
    val phoneNumber: String,
    val text: String,
    val status: String,
    val errorCode: String? = null,
    val requestId: String? = null,
    val createdAt: String,
    val sentAt: String? = null,
    val deliveredAt: String? = null,
    val direction: String = "outbound",
)

/** Also the body of POST /v1/forwarders (missing fields take these defaults). */
@Serializable
data class Forwarder(
    val id: String = "",
    val type: String,
    val destination: String,
    val filter: String? = null,
    val filterMode: String = "allow",
    val senderFilter: String? = null,
    val botToken: String? = null,
    val role: String = "primary",
    val enabled: Boolean = true,
    val scopeAll: Boolean = true,
    val scopeDeviceIds: List<String> = emptyList(),
    val createdAt: String = "",
    val updatedAt: String = "",
)

/** One call the phone made on a forwarder: kind is fired, sms-sent, forward-email, forward-max or forward-telegram. */
data class ForwarderEvent(val forwarderId: String, val kind: String, val sender: String?, val text: String?, val at: String)

data class PushToken(val deviceId: String, val provider: String, val token: String?)

/** A SIM of a device. phone, subscriptionId and operator are not sent by the app; tests may set them (putSim). */
data class Sim(
    val deviceId: String,
    val slot: Int,
    val name: String,
    val active: Boolean = true,
    val phone: String = "",
    val subscriptionId: Int = -1,
    val operator: String? = null,
)

data class Diagnostic(val deviceId: String?, val appVersion: String?, val body: String, val receivedAt: String)

/** What GET /v1/version hands out. */
@Serializable
data class VersionInfo(val version: String, val versionCode: Long, val url: String)

/** The one account the stub serves (GET /v1/auth/me, GET /v1/billing/subscription). */
@Serializable
data class Account(
    val userId: String = "user-1",
    val email: String = "owner@example.test",
    val plan: String = "free",
    val planStatus: String = "active",
    val planExpiresAt: String? = null,
    val isAdmin: Boolean = false,
    val phoneNumber: String? = null,
    val cancelAtPeriodEnd: Boolean = false,
)

@Serializable data class SimName(val slot: Int, val name: String)
@Serializable data class PairRequest(val code: String, val deviceName: String, val rebind: Boolean = false, val sims: List<SimName> = emptyList())
@Serializable data class DeviceTokenRequest(val deviceToken: String)
@Serializable data class DevicePatch(val forwardReceived: Boolean? = null, val gatewayEnabled: Boolean? = null, val activeSimCount: Int? = null)
@Serializable data class SimsSyncRequest(val sims: List<SimName>)
@Serializable data class PushTokenRequest(val provider: String, val token: String? = null)
/** A send now, or, with [sendAt] (epoch ms), a send scheduled on the phone. */
@Serializable data class SendRequest(val phoneNumber: String, val text: String, val sendAt: Long? = null)
@Serializable data class ForwardRequest(val sender: String, val text: String)
@Serializable data class ChannelRequest(val channel: String)
@Serializable data class DiagnosticsRequest(val deviceId: String? = null, val appVersion: String? = null, val body: String)
@Serializable data class DeviceList(val devices: List<Device>, val total: Int)
@Serializable data class MessageList(val messages: List<Message>, val total: Int, val hasMore: Boolean)
@Serializable data class SimRef(val slot: Int, val deviceId: String, val name: String)
@Serializable data class ForwarderList(
    val items: List<Forwarder>, val total: Int, val forwardRateSeconds: Int, val forwardRateBurst: Int, val sims: List<SimRef>, val signSimName: Boolean,
)
@Serializable data class SimRoutes(@SerialName("sim_routes") val simRoutes: List<SimRoute>)
@Serializable data class SimRoute(val id: String, val slot: Int, @SerialName("subscription_id") val subscriptionId: Int, val operator: String, val phone: String)

/** A refusal; [error] null gives a bare status, otherwise a JSON body {error, message}. */
class StubError(val status: HttpStatusCode, val error: String? = null, message: String = status.description) : Exception(message)
