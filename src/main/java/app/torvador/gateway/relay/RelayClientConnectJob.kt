/*
 * Suspends for the whole connection loop, so the job finishes only when runConnectionLoop returns.
 */
package app.torvador.gateway.relay

/**
 * Body of the connection job launched by [RelayClient.connect]: runs the
 * connection loop until it returns.
 */
internal suspend fun RelayClient.runConnectionLoopJob() {
    runConnectionLoop()
}
