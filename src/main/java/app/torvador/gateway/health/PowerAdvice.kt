package app.torvador.gateway.health

/** Pure-logic OEM power-restriction guidance. */
data class PowerAdvice(val shouldWarn: Boolean, val vendor: Vendor)
