package app.torvador.gateway.relay

import app.torvador.gateway.relay.api.ForwarderDto
import app.torvador.gateway.relay.api.SimSlotRefDto

private const val TELEGRAM_BOT_TYPE = "telegram_bot"
private const val MAX_SIM_LABEL_CHARS = 32

internal val SERVER_SIDE_TYPES = setOf("email", "max", "telegram", TELEGRAM_BOT_TYPE)

/**
 * Имя SIM для подписи пересланного сообщения. Возвращает null, если [signSimName] выключен,
 * слот [originatingSim] неизвестен или у SIM в [sims] нет непустого имени.
 */
internal fun simLabelFor(
    sims: Map<Int, SimSlotRefDto>,
    originatingSim: Int?,
    signSimName: Boolean,
): String? = if (!signSimName) null else originatingSim?.let { slot -> sims[slot]?.name?.takeIf { it.isNotBlank() } }

/**
 * Добавляет `[<sim>] ` к [text], либо возвращает его как есть, когда [simName] равен null
 * или пуст после обрезки пробелов. Длинные названия SIM усекаются до [MAX_SIM_LABEL_CHARS]
 * символов; многоточие помещается вместо усечённых символов.
 */
internal fun prefixWithSim(
    text: String,
    simName: String?,
): String {
    // Trimming happens before the length check, so padding spaces neither count towards the limit
    // nor keep the label.
    val label = simName?.trim().orEmpty()
    if (label.isEmpty()) return text
    val safe =
        if (label.length <= MAX_SIM_LABEL_CHARS) {
            label
        } else {
            // The result is at most MAX_SIM_LABEL_CHARS long. A 40-char name becomes its first 31
            // chars plus '…', 32 in total.
            label.take(MAX_SIM_LABEL_CHARS - 1) + '…'
        }
    return "[$safe] $text"
}

/**
 * Применяется ли канал пересылки к SIM. При [ForwarderDto.scopeAll] подходит **каждая** SIM.
 * Иначе канал применяется только к SIM из [ForwarderDto.scopeDeviceIds]; при пустом списке
 * или неизвестной SIM ([simDeviceId] равен null) канал не применяется.
 */
internal fun forwarderAppliesToSim(
    forwarder: ForwarderDto,
    simDeviceId: String?,
): Boolean =
    when {
        // scopeAll overrides scopeDeviceIds, even when that list is not empty.
        forwarder.scopeAll -> true
        // An empty list with scopeAll off matches no SIM, not every SIM.
        forwarder.scopeDeviceIds.isEmpty() -> false
        else -> simDeviceId != null && forwarder.scopeDeviceIds.contains(simDeviceId)
    }
