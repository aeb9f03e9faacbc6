package app.torvador.gateway.health

/** Overall gateway health light. */
enum class GatewayLight { GREEN, YELLOW, RED }
