package app.torvador.gateway.locale

import android.content.Context
import android.content.res.Configuration

import java.util.Locale

/**
 * Wrap a [Context] with a per-app locale override.
 *
 * [wrap] returns a wrapped context when an override is set or the plain context unchanged
 * otherwise — never mutating the base context's configuration.
 */
object LocaleContextWrapper {

    fun wrap(context: Context): Context {
        val languageTag = LocalePrefs.getLanguageOverride(context) ?: return context
        val locale = Locale.forLanguageTag(languageTag)
        // Copy the current configuration so setLocale changes only the new context, not the base
        // context's shared resources.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        // The returned context carries its own resources; strings read through it use the override
        // locale.
        return context.createConfigurationContext(config)
    }

}
