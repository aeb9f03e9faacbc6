package app.torvador.gateway.sms

/** Inbound SMS payload. */
data class IncomingSms(
    val sender: String,
    val body: String,
    val receivedAtMillis: Long,
    val subscriptionId: Int,
)
