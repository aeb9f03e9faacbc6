/*
 * Either a value or the Throwable that stopped it; Failure fits every T via Nothing.
 */
package app.torvador.gateway.core

/** Minimal success/failure result. */
sealed interface CoreResult<out T> {
    data class Success<T>(val value: T) : CoreResult<T>
    data class Failure(val error: Throwable) : CoreResult<Nothing>
}
