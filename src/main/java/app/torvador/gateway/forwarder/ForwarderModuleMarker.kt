package app.torvador.gateway.forwarder

// Anchor object for the forwarder module.
internal object ForwarderModuleMarker
