/*
 * Formats a map entry as a key=value query pair, URL-encoding only the value as UTF-8.
 */
package app.torvador.gateway.sms.routing

import java.net.URLEncoder

internal object QueryEntryFormatter : (Map.Entry<String, String>) -> CharSequence {
    /**
     * The key is left unencoded, and URLEncoder turns a value of "a b" into "a+b".
     */
    override fun invoke(entry: Map.Entry<String, String>): CharSequence =
        "${entry.key}=${URLEncoder.encode(entry.value, "UTF-8")}"
}
