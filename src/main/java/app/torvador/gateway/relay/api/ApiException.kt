/*
 * Carries an HTTP status code and raw response body, which ApiErrorText reads.
 */
package app.torvador.gateway.relay.api

class ApiException(val statusCode: Int, val rawBody: String) :
    Exception("HTTP $statusCode: $rawBody")
