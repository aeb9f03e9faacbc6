package app.torvador.gateway.relay

/** The result of one send through one forwarding channel. */
sealed interface ChannelResult {
    data object Ok : ChannelResult
    /** The channel can't be sent from the phone. */
    data object NotDispatched : ChannelResult
    data class Failed(val detail: String) : ChannelResult
}

/** What [ForwarderDispatchClient.dispatch] did with a message. */
enum class DispatchOutcome { Dispatched, ConfigUnknown }

/** The journal entry written once the retries on the primary channel are spent. */
data class FallbackOutcome(val outcome: JournalOutcome, val channel: String, val detail: String)
