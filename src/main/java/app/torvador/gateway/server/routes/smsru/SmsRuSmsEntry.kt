package app.torvador.gateway.server.routes.smsru

/** Per-recipient SMS.ru response entry. */
internal data class SmsRuSmsEntry(
    val phone: String,
    val statusCode: Int,
    val smsId: String,
    val statusText: String? = null,
)
