package app.torvador.gateway.relay

import java.util.concurrent.ConcurrentHashMap

/**
 * Remembers which local radio request already satisfied a given request key, so a redelivered
 * SMS is confirmed rather than re-sent.
 *
 * The default impl is in-process only, which covers re-delivery while the app stays up but not one
 * that spans a restart.
 */
interface SentSmsLedger {
    fun findSent(key: String): String?
    fun recordSent(key: String, radioRequestId: String)

    class InMemory : SentSmsLedger {
        // A concurrent map, so records and lookups from several senders can overlap without extra
        // locking.
        private val map = ConcurrentHashMap<String, String>()
        override fun findSent(key: String): String? = map[key]
        override fun recordSent(key: String, radioRequestId: String) {
            // A later record for the same key overwrites the earlier radio request id.
            map[key] = radioRequestId
        }
    }
}
