/*
 * Outcome of a pairing attempt. Success carries the tokens, device id and lifetime in seconds that
 * PairingController stores, and every other case is returned to the caller without anything being
 * stored.
 */
package app.torvador.gateway.onboarding.data

sealed class PairingResult {
    data class Success(
        val accessToken: String,
        /** Per-device credential. */
        val deviceToken: String,
        val deviceId: String,
        val expiresInSeconds: Long,
        val rebound: Boolean = false,
    ) : PairingResult()
    /** Pairing was refused with an error [code] and [message]. */
    data class Rejected(val code: String, val message: String) : PairingResult()
    object NetworkError : PairingResult()
    object InvalidCode : PairingResult()
    data class Error(val message: String) : PairingResult()
}
