/*
 * Suspends to supply the current device token, which may be null.
 */
package app.torvador.gateway.sms.routing

interface DeviceTokenProvider {
    suspend fun currentToken(): String?
}
