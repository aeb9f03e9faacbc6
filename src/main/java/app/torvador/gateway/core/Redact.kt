package app.torvador.gateway.core

/** Redacts a phone number / sender id for logging, keeping only the last 2 characters. */
fun redact(identifier: String?): String = identifier.redact()

/** The same, called on the identifier. */
@JvmName("redactThis")
fun String?.redact(): String {
    val identifier = this
    if (identifier.isNullOrBlank()) return "<none>"
    val trimmed = identifier.trim()
    // Strings of up to two characters are masked fully, so nothing is shown.
    return if (trimmed.length <= 2) "***" else "***" + trimmed.takeLast(2)
}
