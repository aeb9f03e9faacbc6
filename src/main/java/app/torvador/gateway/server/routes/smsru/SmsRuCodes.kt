package app.torvador.gateway.server.routes.smsru

/**
 * Response codes mirroring sms.ru's documented vocabulary.
 *
 * Both error and success codes share the integer range — a reply of `100` is
 * success, `200` is invalid api_id, `201` low balance, etc. TorvaDor local
 * statuses map to a subset of these.
 */
object SmsRuCodes {

    // ---- Success ----
    const val OK = 100          // request accepted
    const val BEING_SENT = 101
    const val SENT = 102
    const val DELIVERED = 103

    // ---- Auth / account ----
    const val INVALID_API_ID = 200
    const val INSUFFICIENT_BALANCE = 201
    const val INVALID_PHONE = 202
    const val EMPTY_MSG = 203
    const val MSG_TOO_LONG = 205
    const val NO_ROUTE = 207

    // ---- Request errors ----
    const val GET_WHERE_POST = 210
    const val METHOD_NOT_FOUND = 211
    const val MSG_NOT_UTF8 = 212
    /**
     * AUTH_FAILED sits in the 300 range although it is grouped with the 21x request errors.
     */
    const val AUTH_FAILED = 301
    const val OVER_5000_NUMBERS = 213

    // ---- Server ----
    const val SERVICE_UNAVAILABLE = 220
    const val SERVER_ERROR = 500

    /**
     * Translate an internal TorvaDor status string into an sms.ru code:
     * known non-failure statuses are accepted, everything else is a server error.
     */
    fun fromInternal(internal: String): Int = when (internal) {
        "queued", "sent", "delivered", "OK" -> OK
        "failed" -> SERVER_ERROR
        else -> SERVER_ERROR
    }
}
