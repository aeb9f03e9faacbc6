package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/**
 * Android to server: a phone call arrived from [phoneNumber].
 *
 * [receivedAt] is the time the call was received, as a string.
 */
@Serializable
data class CallReceivedMessage(
    val type: String = TYPE,
    val phoneNumber: String,
    val receivedAt: String,
) {
    /**
     * TYPE is also the default of the type field, so every serialized message carries this tag for
     * the receiver to dispatch on.
     */
    companion object {
        const val TYPE = "call:received"
    }
}
