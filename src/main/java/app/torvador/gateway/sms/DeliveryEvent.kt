/*
 * Sealed set of per-part outcomes for an outbound SMS: sent, delivered or failed. Each outcome is
 * keyed by requestId and partIndex, so events from a multipart send can be matched back to their
 * request.
 */
package app.torvador.gateway.sms

/**
 * Delivery / sent event correlated to an outbound SMS request.
 */
sealed interface DeliveryEvent {
    val requestId: String

    data class Sent(
        override val requestId: String,
        val partIndex: Int,
        val resultCode: Int,
        val timestampMillis: Long,
    ) : DeliveryEvent

    data class Delivered(
        override val requestId: String,
        val partIndex: Int,
        val resultCode: Int,
        val timestampMillis: Long,
    ) : DeliveryEvent

    /**
     * Failed carries an errorCode and a readable errorName instead of a resultCode.
     */
    data class Failed(
        override val requestId: String,
        val partIndex: Int,
        val errorCode: Int,
        val errorName: String,
        val timestampMillis: Long,
    ) : DeliveryEvent
}
