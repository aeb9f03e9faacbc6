/*
 * Runs a two-step picker for when to send: first a date dialog, then a time dialog, with a
 * remembered flag choosing which one is shown. Both steps start from one instant ten minutes
 * ahead. The date state holds a UTC-midnight value, and the time state holds a 24-hour hour and
 * minute. On Done, ScheduleTime.combineDateAndTime merges the two, and
 * ScheduleTime.isFarEnoughAhead decides between calling onSchedule and showing an error. Both
 * picker states are remembered outside the branch, so moving between the steps keeps what was
 * picked.
 */
package app.torvador.gateway.scheduled

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R
import java.util.Calendar
import java.util.TimeZone

/**
 * Two steps: a date, then a time. [onSchedule] gets the chosen instant (epoch millis), which is at
 * least [ScheduleTime.MIN_LEAD_MILLIS] ahead; both start at ten minutes from now.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SchedulePickerDialog(
    onDismiss: () -> Unit,
    onSchedule: (Long) -> Unit,
) {
    // Computed once for the dialog's life, so recomposition does not move the default.
    // Calendar.add carries into the date: at 23:55 the start becomes 00:05 on the next day, so the
    // preselected date is tomorrow.
    val start = remember { Calendar.getInstance().apply { add(Calendar.MINUTE, 10) } }
    // The date picker works in UTC-midnight values: the local day of [start] as such a value.
    val startDateUtc = remember {
        Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // Clearing zeroes the hour, minute, second and millisecond fields, so only the local
            // year, month and day set below shape the value.
            clear()
            set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
    }
    // The confirm button below checks selectedDateMillis, so the date step cannot advance while
    // the user has no date selected.
    val dateState = rememberDatePickerState(initialSelectedDateMillis = startDateUtc)
    // With 24-hour mode, hour runs 0 to 23 and matches the HOUR_OF_DAY value it was seeded from.
    val timeState = rememberTimePickerState(
        initialHour = start.get(Calendar.HOUR_OF_DAY),
        initialMinute = start.get(Calendar.MINUTE),
        is24Hour = true,
    )
    // False shows the date step and true shows the time step; Next sets it and Back clears it.
    var pickingTime by remember { mutableStateOf(false) }
    // Set only when Done is rejected; once set, the error text shows under the time picker.
    var tooEarly by remember { mutableStateOf(false) }

    if (!pickingTime) {
        DatePickerDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(
                    onClick = { pickingTime = true },
                    enabled = dateState.selectedDateMillis != null,
                    content = schedulePickerNextLabel,
                )
            },
            dismissButton = { TextButton(onClick = onDismiss, content = schedulePickerDateCancelLabel) },
        ) {
            // schedulePickerDateTitle fills the title slot.
            DatePicker(state = dateState, title = schedulePickerDateTitle)
        }
    } else {
        // On Done, the time step reads the selected date again and does nothing if it is null.
        // Otherwise it merges the date with the hour and minute, then either hands the instant to
        // onSchedule or sets tooEarly and keeps the dialog open. For example, today with an hour
        // that has already passed does not pass the check.
        AlertDialog(
            onDismissRequest = onDismiss,
            title = { Text(stringResource(R.string.schedule_pick_time)) },
            text = {
                Column {
                    TimePicker(state = timeState)
                    if (tooEarly) {
                        Text(
                            text = stringResource(R.string.schedule_error_past),
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            },
            dismissButton = {
                Row {
                    // Returns to the date step; the date and time states survive because they are
                    // remembered above the branch.
                    TextButton(onClick = { pickingTime = false }, content = schedulePickerBackLabel)
                    TextButton(onClick = onDismiss, content = schedulePickerTimeCancelLabel)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val date = dateState.selectedDateMillis ?: return@TextButton
                        val at = ScheduleTime.combineDateAndTime(date, timeState.hour, timeState.minute)
                        if (ScheduleTime.isFarEnoughAhead(at)) onSchedule(at) else tooEarly = true
                    },
                    content = schedulePickerDoneLabel,
                )
            },
        )
    }
}
