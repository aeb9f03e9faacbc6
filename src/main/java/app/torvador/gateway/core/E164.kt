/*
 * Turns typed phone numbers into E.164 strings: forSending trims, autoCorrect strips separators
 * and rewrites 00, 8 and 7 prefixes, and normalize returns null unless the regex matches.
 */
package app.torvador.gateway.core

object E164 {
    private val REGEX = Regex("^\\+[1-9]\\d{1,14}$")
    private val SEPARATORS = charArrayOf(' ', '\u00a0', '-', '\u2013', '(', ')', '.')

    fun isValid(value: String): Boolean = REGEX.matches(value)

    fun normalize(value: String): String? = if (isValid(value)) value else null

    fun autoCorrect(value: String): String {
        val stripped = value.filterNot { it in SEPARATORS }
        if (stripped.isEmpty()) return stripped
        if (stripped.startsWith("+")) return stripped
        if (stripped.startsWith("00")) return "+" + stripped.drop(2)
        if (stripped.all(Char::isDigit)) {
            // Example: 89161234567 becomes +79161234567, while other leading digits are returned
            // without a plus.
            return when (stripped.first()) {
                '8' -> "+7" + stripped.drop(1)
                '7' -> "+$stripped"
                else -> stripped
            }
        }
        return stripped
    }

    fun forSending(value: String): String? {
        val trimmed = value.trim()
        val corrected = autoCorrect(trimmed)
        // Example: 9161234567 (ten digits, leading 9) becomes +79161234567 before validation.
        val assumed = if (corrected.length == 10 && corrected.startsWith("9") && corrected.all(Char::isDigit)) {
            "+7$corrected"
        } else {
            corrected
        }
        return normalize(assumed)
    }
}
