package app.torvador.gateway.onboarding.data

import app.torvador.gateway.sms.SimInfo

object SimNamingLogic {

    /** Best default for a SIM: carrier, then display name, then "SIM n". */
    fun defaultLabel(sim: SimInfo): String =
        sim.carrierName.ifBlank { sim.displayName }
            .ifBlank { "SIM ${sim.slotIndex + 1}" }

    /**
     * Initial name prefill. Slot 0 starts as [deviceModel] (or its default label if
     * blank); other slots prefill to the carrier/label default.
     */
    fun prefill(detectedSims: List<SimInfo>, deviceModel: String): Map<Int, String> =
        detectedSims.associate { sim ->
            sim.slotIndex to when (sim.slotIndex) {
                // Only slot 0 takes the device model; a blank model falls back like any other
                // slot.
                0 -> deviceModel.ifBlank { defaultLabel(sim) }
                else -> defaultLabel(sim)
            }
        }

    /**
     * Resolve the final SimNaming list, sorted by slot. Names are trimmed; missing or
     * empty names fall back to [defaultLabel].
     */
    fun resolve(detectedSims: List<SimInfo>, names: Map<Int, String>): List<SimNaming> =
        detectedSims
            .sortedBy { it.slotIndex }
            .map { sim ->
                val chosen = names[sim.slotIndex]?.trim().orEmpty()
                // Whitespace-only or absent names fall back, e.g. "  " on slot 1 with no carrier
                // or display name becomes "SIM 2".
                SimNaming(
                    slot = sim.slotIndex,
                    name = chosen.ifEmpty { defaultLabel(sim) },
                )
            }
}
