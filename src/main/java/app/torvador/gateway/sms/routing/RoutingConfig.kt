/*
 * Holds the routing base URL and an optional device token.
 */
package app.torvador.gateway.sms.routing

data class RoutingConfig(
    val baseUrl: String,
    val deviceToken: String? = null,
)
