/*
 * Lists pending scheduled SMS from the state holder, under a back row and a banner shown while
 * exact alarms are unavailable. The holder's pending flow is collected with lifecycle awareness
 * and starts from an empty list, so the empty text can show before the first emission. Cancelling
 * launches holder.cancel in a composition-bound coroutine, and the row goes away only when the
 * flow emits a list without it. ScheduledRow draws one ScheduledSms and gets its cancel action as
 * a callback, so it keeps no state of its own.
 */
package app.torvador.gateway.scheduled

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.torvador.gateway.R
import app.torvador.gateway.relay.ScheduledSms
import kotlinx.coroutines.launch

/** Pending scheduled SMS, each with a cancel button; a banner when alarms can only be inexact. */
@Composable
fun ScheduledMessagesScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val holder = rememberScheduledSmsStateHolder(LocalContext.current)
    // This scope is cancelled when the screen leaves composition, which also cancels any cancel
    // call still running in it.
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest list.
    val pending by holder.pending.collectAsStateWithLifecycle(initialValue = emptyList())

    Column(modifier = modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = scheduledMessagesBackIcon)
            Text(
                text = stringResource(R.string.scheduled_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Read on each composition: the permission can be granted while the app runs.
        if (!holder.canScheduleExact()) {
            Card(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(stringResource(R.string.schedule_inexact_title), style = MaterialTheme.typography.titleMedium)
                    Text(stringResource(R.string.schedule_inexact_body), style = MaterialTheme.typography.bodySmall)
                    // Opens the system setting; when the user comes back, the next composition
                    // checks the permission again and can hide the banner.
                    TextButton(onClick = holder::openExactAlarmSettings, content = scheduledMessagesAllowExactLabel)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        if (pending.isEmpty()) {
            Text(
                text = stringResource(R.string.scheduled_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id keeps each row's identity when others are removed. LazyColumn
                // throws if two items share a key, so ids must be unique within the list.
                items(pending, key = { it.id }) { sms ->
                    ScheduledRow(sms, onCancel = { scope.launch { holder.cancel(sms.id) } })
                    // A divider follows every row, the last one included.
                    HorizontalDivider()
                }
            }
        }
    }
}

/**
 * Shows one message as the number, up to two lines of text, the scheduled time, and a retrying
 * note, with a cancel icon at the end.
 */
@Composable
private fun ScheduledRow(sms: ScheduledSms, onCancel: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight takes all width the icon leaves, so long text wraps or truncates instead of
        // pushing the cancel icon off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(sms.phoneNumber, style = MaterialTheme.typography.titleMedium)
            Text(sms.text, style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            Text(
                text = ScheduleTime.format(sms.scheduledAt),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Any attempt count above zero shows the retrying note in the error color.
            if (sms.attempts > 0) {
                Text(
                    text = stringResource(R.string.scheduled_retrying),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
        }
        IconButton(onClick = onCancel, content = scheduledMessagesCancelIcon)
    }
}
