package app.torvador.gateway.relay.protocol

import kotlinx.serialization.json.Json

/** The relay protocol's JSON: every frame's `type` is a default value, so defaults are encoded. */
object RelayJson {
    val parser: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}
