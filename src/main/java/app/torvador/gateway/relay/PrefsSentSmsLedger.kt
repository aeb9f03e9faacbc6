/*
 * Maps each caller-chosen key to a radio request id, stamped with the time it was written, so
 * findSent can return the id for a key for up to a day. Old entries are removed only during
 * lookups, by scanning the whole preferences file.
 */
package app.torvador.gateway.relay

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.torvador.gateway.core.Logger

/**
 * [SharedPreferences]-backed [SentSmsLedger].
 *
 * Each value is stored as "<written-at millis>:<radioRequestId>"; entries older
 * than [TTL_MS] are pruned on every lookup.
 */
class PrefsSentSmsLedger(private val prefs: SharedPreferences) : SentSmsLedger {

    override fun findSent(key: String): String? {
        prune()
        // Pruning runs first, so an expired entry is never returned.
        val stored = prefs.getString(key, null) ?: return null
        // Only the first ":" splits the value, so ids that contain ":" stay whole: "5000:a:b"
        // yields "a:b". A value with no separator or a blank id yields null.
        return stored.substringAfter(SEP, "").takeIf { it.isNotBlank() }
    }

    override fun recordSent(key: String, radioRequestId: String) {
        prefs.edit {
            // A second record under the same key overwrites the first and restarts its 24 hours;
            // nothing is pruned here.
            putString(key, "${System.currentTimeMillis()}$SEP$radioRequestId")
        }
    }

    private fun prune() {
        val cutoff = System.currentTimeMillis() - TTL_MS
        // Every key in the file is checked, and a value that is not a String or has no parsable
        // time counts as written at 0, so it is always removed. The file must therefore hold only
        // ledger entries.
        val stale = prefs.all.entries.filter { (_, v) ->
            val written = (v as? String)?.substringBefore(SEP)?.toLongOrNull() ?: 0L
            written < cutoff
        }
        if (stale.isEmpty()) return
        prefs.edit { stale.forEach { remove(it.key) } }
        Logger.d("SentSmsLedger", "pruned ${stale.size} stale sent-SMS ledger entries")
    }

    companion object {
        // Entries older than this are pruned.
        private const val TTL_MS = 24L * 60 * 60 * 1000

        private const val SEP = ":"

        const val PREFS_NAME = "torvador_sent_sms_ledger"

        fun from(context: Context): PrefsSentSmsLedger =
            PrefsSentSmsLedger(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
