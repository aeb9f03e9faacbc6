package app.torvador.gateway.relay

/**
 * Suspending API for sending an outgoing SMS.
 */
interface OutgoingSmsApi {

    /**
     * Send [message] to [phone], optionally on SIM [simSlot].
     *
     * @param sendTimeoutMs Per-call send timeout in milliseconds.
     *        Defaults to [DEFAULT_SEND_TIMEOUT_MS] (30 s).
     */
    suspend fun sendSms(
        phone: String,
        message: String,
        simSlot: Int? = null,
        sendTimeoutMs: Long = DEFAULT_SEND_TIMEOUT_MS,
    ): OutgoingSmsResult

    /**
     * Callers omitting sendTimeoutMs get this value.
     */
    companion object {
        /** Default per-send timeout (30 s). */
        const val DEFAULT_SEND_TIMEOUT_MS: Long = 30_000L
    }
}
