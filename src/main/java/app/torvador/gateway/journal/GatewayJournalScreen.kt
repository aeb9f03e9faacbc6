/*
 * Shows the gateway's forwarding journal as a live list and lets the user clear it or send a test
 * message. The screen gets a state holder, collects its recent entries as Compose state, and
 * redraws whenever the flow emits. Clearing and test sends run in the screen's coroutine scope.
 * Their failures are caught, so neither can crash the UI. Each entry is drawn by JournalRow, which
 * uses outcomeLabel, channelLabel, outcomeColor and relativeTime to turn its raw fields into text
 * and colour.
 */
package app.torvador.gateway.journal

import android.text.format.DateUtils
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.torvador.gateway.R
import app.torvador.gateway.relay.JournalEntry
import app.torvador.gateway.relay.JournalOutcome
import kotlinx.coroutines.launch

/**
 * "Gateway activity" log: the on-device journal of every forwarding decision.
 * Entries come from [GatewayJournalStateHolder.recent] so the list updates live.
 *
 * Clearing and sending a test message are launched from the screen's own coroutine scope.
 */
@Composable
fun GatewayJournalScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val holder = rememberGatewayJournalStateHolder(context)
    val scope = rememberCoroutineScope()
    // Collection follows the lifecycle, so it pauses while the screen is below STARTED. Until the
    // first emission the list is empty, so the empty-state text can show briefly.
    val entries by holder.recent.collectAsStateWithLifecycle(initialValue = emptyList())
    // While true, the test button is disabled, so a second tap can't start a send that overlaps
    // the first.
    var testSending by remember { mutableStateOf(false) }
    var testResult by remember { mutableStateOf<String?>(null) }
    // These strings are resolved here during composition because stringResource is composable and
    // can't be called inside the coroutine launched by the test button.
    val noChannelsMsg = stringResource(R.string.gateway_journal_test_send_none)
    val sentMsgFmt = stringResource(R.string.gateway_journal_test_send_sent)
    val failedMsgFmt = stringResource(R.string.test_sms_failed)

    // The Unit key runs this once per time the screen enters composition, not on every
    // recomposition. Any failure is dropped so the log still opens.
    LaunchedEffect(Unit) {
        // Apply the retention policy when the log is opened.
        runCatching { holder.purgeExpired() }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp, vertical = 16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = null,
                )
            }
            Text(
                text = stringResource(R.string.gateway_journal_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // Clear shows only when there is something to clear. It hides again once the collected
            // flow emits an empty list.
            if (entries.isNotEmpty()) {
                TextButton(onClick = { scope.launch { runCatching { holder.clearAll() } } }) {
                    Text(stringResource(R.string.gateway_journal_clear))
                }
            }
        }

        Spacer(Modifier.height(4.dp))
        Text(
            text = stringResource(R.string.gateway_journal_retention_note),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Spacer(Modifier.height(8.dp))
        TextButton(
            enabled = !testSending,
            onClick = {
                testSending = true
                testResult = null
                scope.launch {
                    // The result is treated as the number of channels targeted. A thrown exception
                    // is shown with failedMsgFmt.
                    val outcome = runCatching { holder.sendTest() }
                    val targeted = outcome.getOrDefault(0)
                    testSending = false
                    // For example, a result of 2 fills sentMsgFmt with 2. A result of 0 shows
                    // noChannelsMsg instead.
                    testResult = outcome.exceptionOrNull()?.let { String.format(failedMsgFmt, it.message ?: it.javaClass.simpleName) }
                        ?: if (targeted > 0) String.format(sentMsgFmt, targeted) else noChannelsMsg
                }
            },
        ) {
            Text(stringResource(R.string.gateway_journal_test_send))
        }
        testResult?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Spacer(Modifier.height(4.dp))
        if (entries.isEmpty()) {
            Text(
                text = stringResource(R.string.gateway_journal_empty),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                // Keying by id keeps each row's identity stable as new entries arrive. The ids
                // must be unique, since Compose rejects duplicate keys in one list.
                items(entries, key = { it.id }) { entry ->
                    JournalRow(entry)
                    HorizontalDivider(
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    )
                }
            }
        }
    }
}

@Composable
private fun JournalRow(entry: JournalEntry) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cap the outcome + channel label to two ellipsized lines and keep the
            // timestamp on one line so the label can't squeeze it.
            Text(
                text = outcomeLabel(entry),
                color = outcomeColor(entry.outcome),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = relativeTime(entry.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
            )
        }
        Spacer(Modifier.height(2.dp))
        Text(
            text = buildString {
                // When detail is null the second line is just the sender. Otherwise the two are
                // joined by a spaced middle dot.
                append(entry.sender)
                entry.detail?.let {
                    append("  ·  ")
                    append(it)
                }
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun outcomeLabel(entry: JournalEntry): String {
    val label = when (entry.outcome) {
        JournalOutcome.RECEIVE_OFF -> stringResource(R.string.gateway_journal_outcome_receive_off)
        JournalOutcome.FILTERED -> stringResource(R.string.gateway_journal_outcome_filtered)
        JournalOutcome.DELAYED -> stringResource(R.string.gateway_journal_outcome_delayed)
        JournalOutcome.FORWARDED -> stringResource(R.string.gateway_journal_outcome_forwarded)
        JournalOutcome.QUEUED_OFFLINE -> stringResource(R.string.gateway_journal_outcome_queued_offline)
        JournalOutcome.CHANNEL_ERROR -> stringResource(R.string.gateway_journal_outcome_channel_error)
    }
    return entry.channel?.let { "$label · ${channelLabel(it)}" } ?: label
}

@Composable
private fun channelLabel(id: String): String = when (id) {
    "sms" -> "SMS"
    "email" -> stringResource(R.string.gateway_journal_channel_email)
    "telegram" -> "Telegram"
    "cloud" -> stringResource(R.string.gateway_journal_channel_cloud)
    else -> id
}

@Composable
private fun outcomeColor(outcome: JournalOutcome) = when (outcome) {
    JournalOutcome.FORWARDED -> MaterialTheme.colorScheme.primary
    JournalOutcome.CHANNEL_ERROR -> MaterialTheme.colorScheme.error
    JournalOutcome.DELAYED, JournalOutcome.QUEUED_OFFLINE ->
        MaterialTheme.colorScheme.tertiary
    JournalOutcome.RECEIVE_OFF, JournalOutcome.FILTERED -> MaterialTheme.colorScheme.onSurface
}

/**
 * The minimum resolution is one minute, so ages under a minute are counted in whole minutes rather
 * than seconds. The current time is read only when a row composes, so the shown age does not
 * advance on its own between recompositions.
 */
private fun relativeTime(epochMs: Long): String =
    DateUtils.getRelativeTimeSpanString(epochMs, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)
        .toString()
