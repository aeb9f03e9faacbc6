package app.torvador.gateway.onboarding.data

/** One SIM's chosen display name, tied to its [slot]. */
data class SimNaming(val slot: Int, val name: String)
