package app.torvador.gateway.relay

/** A scheduled SMS pending alarm delivery. */
data class ScheduledSms(
    val id: String,
    val phoneNumber: String,
    val text: String,
    val scheduledAt: Long,
    val simSlot: Int?,
    val attempts: Int,
    val dispatchStartedAt: Long? = null,
    val createdAt: Long,
)
