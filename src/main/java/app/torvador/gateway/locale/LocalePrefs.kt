package app.torvador.gateway.locale

import android.content.Context

/**
 * Tiny SharedPreferences wrapper for the per-app language override. Absent → follow the system.
 * Stored as a BCP-47 tag ("de", "en") rather than a Locale instance so we can pass it straight
 * into Locale.forLanguageTag() on read.
 */
object LocalePrefs {

    private const val PREFS_NAME = "locale_prefs"
    private const val KEY_LANGUAGE = "language_override"

    /**
     * Returns null when no override was ever stored or it was cleared, meaning follow the system.
     */
    fun getLanguageOverride(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_LANGUAGE, null)
    }

    /** Pass null to clear the override and follow the system locale again. */
    fun setLanguageOverride(context: Context, languageTag: String?) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // putString with null removes the key, so the next read returns null; apply writes
        // asynchronously.
        prefs.edit().putString(KEY_LANGUAGE, languageTag).apply()
    }

}
