package app.torvador.gateway.relay

import java.util.concurrent.ConcurrentHashMap

/**
 * Maps in-flight outbound request IDs to the message IDs they belong to.
 * Entries older than the requested maximum age are not returned.
 */
@javax.inject.Singleton
class OutgoingSmsRegistry @javax.inject.Inject constructor() {

    private data class Entry(val messageId: String, val createdAtMillis: Long)

    private val entries = ConcurrentHashMap<String, Entry>()

    /** Record the [messageId] for [requestId]. */
    fun put(requestId: String, messageId: String) {
        /**
         * A repeated requestId overwrites the earlier entry and restarts its age.
         */
        entries[requestId] = Entry(messageId, System.currentTimeMillis())
    }

    /**
     * Detach and return the message_id for [requestId], or null if it was never recorded or has
     * expired. The entry is removed in either case.
     */
    fun lookupAndRemove(requestId: String, maxAgeMillis: Long = DEFAULT_TTL_MS): String? {
        // Removing before the age check means an expired entry is dropped too, so a second lookup
        // for the same requestId always returns null.
        val entry = entries.remove(requestId) ?: return null
        // The age limit is inclusive: an entry exactly maxAgeMillis old is still returned.
        return if (System.currentTimeMillis() - entry.createdAtMillis <= maxAgeMillis) {
            entry.messageId
        } else {
            null
        }
    }

    /** Read without removing. */
    internal fun peek(requestId: String): String? = entries[requestId]?.messageId

    /** Current tracked-entry count. */
    fun size(): Int = entries.size

    /**
     * Expired entries are removed only when looked up, so size() can count stale entries.
     */
    companion object {
        /** Default maximum entry age (60 s). */
        const val DEFAULT_TTL_MS: Long = 60_000L
    }
}
