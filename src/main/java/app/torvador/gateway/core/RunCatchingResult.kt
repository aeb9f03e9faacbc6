/*
 * Runs block, returning its value as Success or any thrown Throwable as Failure.
 */
package app.torvador.gateway.core

inline fun <T> runCatchingResult(block: () -> T): CoreResult<T> =
    try {
        CoreResult.Success(block())
    } catch (error: Throwable) {
        CoreResult.Failure(error)
    }
