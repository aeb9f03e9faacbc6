package app.torvador.gateway.relay.protocol

import kotlinx.serialization.Serializable

/**
 * Android to server: update on a previously-dispatched send:sms.
 */
@Serializable
data class DeliveryStatusReport(
    val type: String = TYPE,
    val messageId: String,
    val status: String, // "sent" | "failed" | "delivered" | "unconfirmed"
    /**
     * Gateway-defined error taxonomy. `0` means no error. `1001+` are the
     * client-side errors listed as `CLIENT_ERROR_*`.
     */
    val errorCode: Int = 0,
    /** Name of the error, if any. */
    val errorName: String? = null,
) {
    companion object {
        /**
         * The status field takes only the four STATUS_* values below; it is a plain String, so
         * nothing checks this.
         */
        const val TYPE = "delivery_status"
        const val STATUS_SENT = "sent"
        const val STATUS_FAILED = "failed"
        const val STATUS_DELIVERED = "delivered"
        const val STATUS_UNCONFIRMED = "unconfirmed"
        /**
         * Client-side codes start at 1001 so they never collide with 0, which means no error.
         */
        const val CLIENT_ERROR_INVALID_PHONE = 1001
        const val CLIENT_ERROR_INVALID_MESSAGE = 1002
        const val CLIENT_ERROR_SEND_TIMEOUT = 1003
        const val CLIENT_ERROR_RADIO_REFUSED = 1004
        const val CLIENT_ERROR_PERMISSION_DENIED = 1005
        const val CLIENT_ERROR_RELAY_OFFLINE = 1006
        const val CLIENT_ERROR_TRANSIENT_RADIO = 1007
        const val CLIENT_ERROR_SEND_BLOCKED_BY_SYSTEM = 1008
    }
}
