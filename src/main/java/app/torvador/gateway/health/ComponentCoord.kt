package app.torvador.gateway.health

/** Android component coordinates (package and class name). */
data class ComponentCoord(val pkg: String, val cls: String)
