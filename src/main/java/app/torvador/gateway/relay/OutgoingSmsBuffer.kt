package app.torvador.gateway.relay

import android.content.Context
import android.content.SharedPreferences
import app.torvador.gateway.core.Logger
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Small persistent buffer, backed by SharedPreferences so it survives process death.
 *
 * The outgoing buffer maps a task's request id to the `messageId` of the relay's
 * message, so a later `DELIVERED` broadcast can be correlated with that message.
 */
@Singleton
class OutgoingSmsBuffer @Inject constructor(
    @ApplicationContext private val context: Context,
) {
    /**
     * Opened on first use so constructing the singleton does no disk read.
     */
    private val prefs by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    fun saveOutgoing(requestId: String, messageId: String) {
        prefs.edit().putString(keyFor(requestId), messageId).apply()
    }

    /**
     * Read-once: the entry is removed after it is returned, so a repeated DELIVERED for the same
     * request finds nothing.
     */
    fun consumeOutgoing(requestId: String): String? {
        val v = prefs.getString(keyFor(requestId), null) ?: return null
        // apply() writes asynchronously; the removal is visible in memory at once even if the
        // process dies before it reaches disk.
        prefs.edit().remove(keyFor(requestId)).apply()
        return v
    }

    fun restoreInto(registry: OutgoingSmsRegistry) {
        val snapshot = prefs.all
        var restored = 0
        // Keys without the outgoing prefix, and non-string values, are skipped rather than failing
        // the restore.
        snapshot.forEach { (key, value) ->
            if (!key.startsWith(OUTGOING_KEY_PREFIX)) return@forEach
            val requestId = key.removePrefix(OUTGOING_KEY_PREFIX)
            val messageId = value as? String ?: return@forEach
            registry.put(requestId, messageId)
            restored++
        }
        if (restored > 0) {
            Logger.i("SmsReceiveBuffer", "restored $restored outgoing entries")
        }
    }

    fun clearAll() {
        // Clears every key in this preferences file, not just outgoing entries.
        prefs.edit().clear().apply()
    }

    private fun keyFor(requestId: String): String = OUTGOING_KEY_PREFIX + requestId

    companion object {
        private const val PREFS_NAME = "torvador_relay_outgoing_buffer"
        private const val OUTGOING_KEY_PREFIX = "out_"
    }
}
