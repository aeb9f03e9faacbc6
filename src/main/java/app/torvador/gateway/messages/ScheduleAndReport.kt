/*
 * Schedules an SMS through the scheduled-message holder and stores the returned outcome in Compose
 * state, so readers of that state recompose with the result.
 */
package app.torvador.gateway.messages

import androidx.compose.runtime.MutableState
import app.torvador.gateway.relay.ScheduleOutcome
import app.torvador.gateway.scheduled.ScheduledSmsStateHolder

internal suspend fun scheduleAndReport(
    scheduledHolder: ScheduledSmsStateHolder,
    phone: String,
    text: String,
    atMillis: Long,
    scheduleResult: MutableState<ScheduleOutcome?>,
) {
    scheduleResult.value = scheduledHolder.schedule(phone, text, atMillis)
}
