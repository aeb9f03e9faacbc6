package app.torvador.gateway.relay

/** Shared HTTP header names for relay requests. */
internal object HttpHeaders {
    /**
     * Header names are case-insensitive in HTTP; these spellings are only the ones sent.
     */
    const val AUTHORIZATION: String = "Authorization"

    /** Header carrying the device token. */
    const val DEVICE_TOKEN_HEADER: String = "X-TorvaDor-Device-Token"
}
