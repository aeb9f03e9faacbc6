package app.torvador.gateway.server

// Marker object for the server module.
object ServerModuleMarker
