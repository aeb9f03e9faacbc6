package app.torvador.gateway.relay

/** What an exchange of the device token for an access token came to. */
enum class JwtRefreshResult { VALID, UNLINKED, UNREACHABLE }
