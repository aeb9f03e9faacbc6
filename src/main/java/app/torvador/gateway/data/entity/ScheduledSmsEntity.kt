package app.torvador.gateway.data.entity

/**
 * Attempts start at zero and dispatchStartedAt stays null until dispatch begins.
 */
data class ScheduledSmsEntity(
    val id: String,
    val phoneNumber: String,
    val text: String,
    val scheduledAt: Long,
    val simSlot: Int?,
    val attempts: Int = 0,
    val dispatchStartedAt: Long? = null,
    val createdAt: Long,
)
