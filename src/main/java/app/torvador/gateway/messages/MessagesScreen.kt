/*
 * Renders the message feed screen and its dialogs for composing a message, picking a schedule time
 * and reporting the schedule result. MessagesScreen reads list state from a messages state holder
 * and a pending count from a scheduled-SMS holder, and runs their suspend calls on a coroutine
 * scope tied to the screen. Local state passes control between the dialogs in order: the compose
 * flag opens ComposeMessageDialog, its "Schedule later" action stores a recipient/message pair
 * that opens the schedule picker, and the picker's result opens ScheduleOutcomeDialog.
 * ComposeMessageDialog keeps its fields, sending flag and error as MutableState objects and hands
 * them to change and click handlers. canonicalPhoneOrNull and validateComposeDestination turn a
 * raw recipient into its sendable E.164 form or record an invalid-number error, and MessageRow
 * draws one message summary with small helpers for status and timestamp text.
 */
package app.torvador.gateway.messages

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallReceived
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import app.torvador.gateway.R
import app.torvador.gateway.core.E164
import app.torvador.gateway.relay.ScheduleOutcome
import app.torvador.gateway.relay.api.MessageSummaryDto
import app.torvador.gateway.relay.edition.InboundSms
import app.torvador.gateway.scheduled.SchedulePickerDialog
import app.torvador.gateway.scheduled.rememberScheduledSmsStateHolder
import kotlinx.coroutines.launch

/**
 * Feed of the account's messages with a direction filter, a compose dialog (send now or schedule
 * for later) and a shortcut to the scheduled messages list. Only the Sent filter is offered when
 * the edition cannot receive messages.
 */
@Composable
fun MessagesScreen(
    onOpenScheduled: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The support check is remembered per context, so it runs once when the screen enters
    // composition and again only if the context changes, not on every recomposition.
    val inboundSupported = remember(context) { InboundSms.isSupported(context) }
    // Both holders are created from the same context. This screen reads list state and filter
    // state from the first holder and the pending count and exact-alarm settings from the second.
    val stateHolder = rememberMessagesStateHolder(context)
    val scheduledHolder = rememberScheduledSmsStateHolder(context)
    val scope = rememberCoroutineScope()
    // The state snapshot is read once per recomposition, and every branch below reads this same
    // value.
    val state = stateHolder.state
    // The raw MutableState is kept as well as the delegated var, because sendMessageAndClose
    // receives the state object itself. The var below and that object refer to the same value, so
    // a write through either one updates the dialog flag.
    val composeDialogState = remember { mutableStateOf(false) }
    var showComposeDialog by composeDialogState
    // Recipient and message handed over by the compose dialog's "Schedule later" action,
    // waiting for a time from the schedule picker.
    var pendingSchedule by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Result of the last schedule attempt, shown in its own dialog — null when idle.
    val scheduleResultState = remember { mutableStateOf<ScheduleOutcome?>(null) }
    // Delegated view of the same state object that scheduleAndReport receives. Setting it to null
    // hides ScheduleOutcomeDialog.
    var scheduleResult by scheduleResultState
    // Collection stops while the lifecycle is below the started state. The count starts at 0 until
    // the first emission, so the badge stays hidden until a real count arrives.
    val scheduledCount by scheduledHolder.pendingCount.collectAsStateWithLifecycle(initialValue = 0)
    Scaffold(
        modifier = modifier,
        contentWindowInsets = WindowInsets(0, 0, 0, 0),
        floatingActionButton = {
            FloatingActionButton(onClick = { showComposeDialog = true }) {
                // Pressing the button only sets the flag. The dialog itself is composed after the
                // Scaffold, as an overlay, when the flag is true.
                Icon(Icons.Default.Edit, contentDescription = stringResource(R.string.messages_compose_fab))
            }
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding).fillMaxSize()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(R.string.messages_title),
                    style = MaterialTheme.typography.headlineSmall,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Opens the scheduled list through the caller's callback. This screen does not
                    // navigate by itself.
                    IconButton(onClick = onOpenScheduled) {
                        // The badge slot always exists, but it draws a Badge only for a positive
                        // count. With 0, or before the first emission, only the clock icon shows.
                        BadgedBox(
                            badge = {
                                if (scheduledCount > 0) {
                                    Badge { Text(scheduledCount.toString()) }
                                }
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.Schedule,
                                contentDescription = stringResource(R.string.scheduled_title),
                            )
                        }
                    }
                    // Each tap launches a separate load on the screen scope. The result reaches
                    // the screen through the holder's state, which drives the loading, error and
                    // list branches below.
                    IconButton(onClick = { scope.launch { stateHolder.load() } }) {
                        Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.messages_refresh))
                    }
                }
            }

            // The chip row scrolls sideways, so the chips fit on narrow screens whatever the label
            // lengths are.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // When the edition cannot receive messages, only the Sent chip is offered. With
                // support, every MessagesFilter entry appears in declaration order.
                val filters = if (inboundSupported) MessagesFilter.entries.toList()
                else listOf(MessagesFilter.Sent)
                // A chip is shown as selected by comparing it with the holder's current filter.
                // Tapping a chip asks the holder to switch, in a coroutine, and does not change
                // the selection here.
                filters.forEach { filter ->
                    FilterChip(
                        selected = state.filter == filter,
                        onClick = {
                            scope.launch { stateHolder.setFilter(filter) }
                        },
                        label = {
                            Text(stringResource(filterLabelRes(filter)))
                        },
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // The order of the branches sets their priority: loading wins over an error, and an
            // error wins over an empty list. For example, a state that is loading and also holds
            // an old error shows only the spinner.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }

                // An error fills the content area in place of the list, so no messages are shown
                // while errorMessage is set, even if the state still holds some.
                state.errorMessage != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = state.errorMessage!!,
                        modifier = Modifier.padding(horizontal = 32.dp),
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // The empty text shows only when the state is not loading and has no error.
                state.messages.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.messages_empty),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    content = MessagesListContent(state),
                )
            }
        }
    }

    // The dialog is composed only while the flag is true. Dismissing it sets the flag to false,
    // which removes it, and its remembered field state is discarded with it.
    if (showComposeDialog) {
        ComposeMessageDialog(
            onDismiss = { showComposeDialog = false },
            onSend = { phone, message, onResult ->
                scope.launch {
                    // The send runs on the screen scope, not inside the dialog. The dialog's
                    // result callback and the dialog flag state are both handed to
                    // sendMessageAndClose, which keeps its result path away from the dialog's own
                    // composition.
                    sendMessageAndClose(stateHolder, phone, message, onResult, composeDialogState)
                }
            },
            onScheduleLater = { phone, message ->
                showComposeDialog = false
                pendingSchedule = phone to message
            },
            onUpgrade = {
                try {
                    // FLAG_ACTIVITY_NEW_TASK lets the view intent start from a context that may
                    // not be an activity. Any failure to launch, such as no app that can handle
                    // it, is caught and ignored, and no message is shown.
                    context.startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app.gateway-vendor.example/web/dashboard"),
                        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    )
                } catch (_: Throwable) {
                }
            },
        )
    }

    // The picker shows while a pair is pending. Dismissing it clears the pair and drops the
    // recipient and message.
    pendingSchedule?.let { (phone, message) ->
        SchedulePickerDialog(
            onDismiss = { pendingSchedule = null },
            onSchedule = { epochMs ->
                pendingSchedule = null
                scope.launch {
                    // The pair is cleared before this launch, so the picker closes at once however
                    // long scheduling takes. The outcome is written into scheduleResultState, and
                    // that write opens ScheduleOutcomeDialog.
                    scheduleAndReport(scheduledHolder, phone, message, epochMs, scheduleResultState)
                }
            },
        )
    }

    // Each action clears the outcome before it does anything else, so the result dialog closes
    // before the settings screen or the scheduled list opens.
    scheduleResult?.let { outcome ->
        ScheduleOutcomeDialog(
            outcome = outcome,
            onDismiss = { scheduleResult = null },
            onGrantExactAlarm = {
                scheduleResult = null
                scheduledHolder.openExactAlarmSettings()
            },
            onViewScheduled = {
                scheduleResult = null
                onOpenScheduled()
            },
        )
    }
}

/** Maps the create outcome of a schedule attempt onto a simple acknowledgement / error dialog. */
@Composable
private fun ScheduleOutcomeDialog(
    outcome: ScheduleOutcome,
    onDismiss: () -> Unit,
    onGrantExactAlarm: () -> Unit,
    onViewScheduled: () -> Unit,
) {
    // Scheduled offers a link to the queue, ScheduledInexact offers the exact-alarm permission,
    // and Failed shows the reason it carries. Any other outcome draws nothing here.
    when (outcome) {
        is ScheduleOutcome.Scheduled ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onViewScheduled) {
                        // The confirm button goes to the scheduled list through onViewScheduled,
                        // and the dismiss button only closes the dialog.
                        Text(stringResource(R.string.schedule_view_queue))
                    }
                },
                dismissButton = {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_ok)) }
                },
                title = { Text(stringResource(R.string.schedule_ok_title)) },
                text = { Text(stringResource(R.string.schedule_ok_body)) },
            )

        is ScheduleOutcome.ScheduledInexact ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onGrantExactAlarm) {
                        // This action leads through onGrantExactAlarm to the exact-alarm settings.
                        // The message stays scheduled whichever button the user taps.
                        Text(stringResource(R.string.schedule_inexact_action))
                    }
                },
                dismissButton = {
                    TextButton(onClick = onDismiss) {
                        Text(stringResource(R.string.action_ok))
                    }
                },
                title = { Text(stringResource(R.string.schedule_inexact_title)) },
                text = { Text(stringResource(R.string.schedule_inexact_body)) },
            )

        is ScheduleOutcome.Failed ->
            AlertDialog(
                onDismissRequest = onDismiss,
                confirmButton = {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_ok)) }
                },
                title = { Text(stringResource(R.string.schedule_failed_title)) },
                text = { Text(stringResource(R.string.schedule_failed_body, outcome.reason)) },
            )

        else -> {}
    }
}

/** Trims an ISO-8601 timestamp to minute precision and replaces the `T` separator with a space. */
private fun formatMessageTimestamp(createdAt: String): String =
    createdAt.take(16).replace('T', ' ')

/** Label resource for a direction filter chip. */
private fun filterLabelRes(filter: MessagesFilter): Int =
    when (filter) {
        // The when has no else branch, so it must cover every MessagesFilter entry. Adding an
        // entry makes this function fail to compile until the new entry gets a label.
        MessagesFilter.All -> R.string.messages_filter_all
        MessagesFilter.Sent -> R.string.messages_filter_sent
        MessagesFilter.Received -> R.string.messages_filter_received
    }

/**
 * Draws one message summary as a card: a direction icon, a header with a direction label, an
 * optional device name and a trimmed timestamp, the number and text when they are not blank, and a
 * status chip that shows the error code for failed messages.
 */
@Composable
internal fun MessageRow(dto: MessageSummaryDto) {
    // Both labels are resolved before the card, because stringResource can only be called during
    // composition and the buildString block below needs plain strings.
    val directionLabelIn = stringResource(R.string.messages_direction_in)
    val directionLabelOut = stringResource(R.string.messages_direction_out)
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Only the exact lowercase value "inbound" gets the received icon. Any other
            // direction, including an unknown or differently cased value, gets the up arrow. The
            // raw direction string also serves as the content description.
            Icon(
                imageVector = when (dto.direction) {
                    "inbound" -> Icons.AutoMirrored.Filled.CallReceived
                    else -> Icons.Default.ArrowUpward
                },
                contentDescription = dto.direction,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Example: with direction "inbound" and deviceName "Desk", the label is the
                    // localized inbound text followed by " · Desk". A null or blank device name
                    // leaves only the direction text.
                    val directionLabel = buildString {
                        append(if (dto.direction == "inbound") directionLabelIn else directionLabelOut)
                        dto.deviceName?.takeIf { it.isNotBlank() }?.let { device ->
                            append(" · ")
                            append(device)
                        }
                    }
                    // The weight lets the label take the space that is left and shorten with an
                    // ellipsis, so the timestamp on the right is never pushed out.
                    Text(
                        text = directionLabel,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    // The timestamp is only trimmed as text, not parsed, so any zone offset in the
                    // string is dropped and the time is shown as the server sent it.
                    Text(
                        text = formatMessageTimestamp(dto.createdAt),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // A blank number or text skips its line completely, so a row can shrink to just
                // the header and the status chip.
                if (dto.phoneNumber.isNotBlank()) {
                    Text(
                        text = dto.phoneNumber,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The text is limited to two lines, with no ellipsis set, so longer text is cut
                // off at the second line.
                if (dto.text.isNotBlank()) {
                    Text(
                        text = dto.text,
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 2,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The chip's label comes from statusLabelRes, so an unknown status reads as
                    // pending.
                    SuggestionChip(
                        onClick = MessageRowNoOp,
                        label = { Text(stringResource(statusLabelRes(dto.status))) },
                    )
                    // errorCode is copied into a local val so that the null check below
                    // smart-casts it to String for Text.
                    val errorCode = dto.errorCode
                    // The code appears only when the status, in any case, equals "failed" and the
                    // code is not blank. For example, status "FAILED" with code "" shows only the
                    // chip.
                    if (dto.status.lowercase() == "failed" && !errorCode.isNullOrBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Text(
                            text = errorCode,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                }
            }
        }
    }
}

/** Maps the server's message status (lowercased) to a localized label, defaulting to `pending`. */
private fun statusLabelRes(status: String): Int {
    // The status is lowercased before matching. Example: "Delivered" gives the delivered label,
    // while "rejected" or "" falls through to the pending label.
    return when (status.lowercase()) {
        "queued" -> R.string.message_status_queued
        "pending" -> R.string.message_status_pending
        "sent" -> R.string.message_status_sent
        "delivered" -> R.string.message_status_delivered
        "failed" -> R.string.message_status_failed
        "received" -> R.string.message_status_received
        else -> R.string.message_status_pending
    }
}

/**
 * "New message" dialog: recipient and message fields with Cancel / Schedule later / Send now.
 * A failed send keeps the dialog open and shows the error so the user can retry. The recipient
 * is checked for a sendable E.164 form before it is handed to [onSend] or [onScheduleLater];
 * [onSend] reports its result through the callback it receives.
 */
@Composable
private fun ComposeMessageDialog(
    onDismiss: () -> Unit,
    onSend: (String, String, (SendMessageError) -> Unit) -> Unit,
    onScheduleLater: (String, String) -> Unit,
    onUpgrade: () -> Unit,
) {
    // The recipient uses a TextFieldValue, which keeps cursor and selection, while the body uses a
    // plain String. Both live only as long as the dialog is in composition.
    val phoneFieldState = remember { mutableStateOf(TextFieldValue("")) }
    val phoneField by phoneFieldState
    val phone = phoneField.text
    val textState = remember { mutableStateOf("") }
    val text by textState
    // Sending and error are kept as MutableState objects because the handler factories below
    // receive the objects and write to them from outside composition.
    val sendingState = remember { mutableStateOf(false) }
    val sending by sendingState
    val errorState = remember { mutableStateOf<SendMessageError?>(null) }
    val errorMessage by errorState
    // The invalid-number text is resolved here because the click handlers run outside composition,
    // where stringResource cannot be called.
    val invalidPhoneMessage = stringResource(R.string.messages_phone_invalid)

    Dialog(onDismissRequest = onDismiss) {
        Card {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
            ) {
                Text(
                    text = stringResource(R.string.messages_compose_title),
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = stringResource(R.string.messages_privacy_note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(20.dp))
                // The field is shown in red only while an error exists and the current input still
                // has no sendable form. Once the user types a valid number, the red state clears
                // even if the error itself stays set.
                OutlinedTextField(
                    value = phoneField,
                    onValueChange = PhoneFieldChangeHandler(phoneFieldState, errorState),
                    label = { Text(stringResource(R.string.messages_phone_label)) },
                    leadingIcon = { Icon(Icons.Default.Phone, contentDescription = null) },
                    singleLine = true,
                    isError = errorMessage != null && E164.forSending(phone) == null,
                    modifier = Modifier.fillMaxWidth(),
                    supportingText = if (errorMessage != null && E164.forSending(phone) == null) {
                        { Text(errorMessage!!.message) }
                    } else null,
                )
                Spacer(Modifier.height(12.dp))
                // The supporting text switches from the placeholder to the dual-SIM note as soon
                // as the body has any character, spaces included.
                OutlinedTextField(
                    value = text,
                    onValueChange = TextChangeHandler(textState, errorState),
                    label = { Text(stringResource(R.string.messages_text_label)) },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    minLines = 3,
                    supportingText = {
                        Text(
                            stringResource(
                                if (text.isNotEmpty()) R.string.messages_note_dual_sim
                                else R.string.messages_text_placeholder,
                            ),
                        )
                    },
                )
                // Any error is shown here, including the invalid-number one, so that message can
                // appear both under the phone field and in this row.
                errorMessage?.let { error ->
                    Spacer(Modifier.height(12.dp))
                    // Errors that call for an upgrade get an extra button next to the message.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = error.message,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.weight(1f),
                        )
                        // The upgrade action appears only for errors flagged upgradeRequired. Other
                        // errors show just their message.
                        if (error.upgradeRequired) {
                            Spacer(Modifier.width(8.dp))
                            // The dialog does not close here. Upgrading is left to the onUpgrade
                            // callback.
                            TextButton(onClick = onUpgrade) {
                                Text(stringResource(R.string.dashboard_upgrade))
                            }
                        }
                    }
                }
                Spacer(Modifier.height(24.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Cancel is disabled while a send is in progress.
                    TextButton(
                        onClick = onDismiss,
                        enabled = !sending,
                    ) {
                        Text(stringResource(R.string.action_cancel))
                    }
                    Spacer(Modifier.width(8.dp))
                    // Schedule later and Send share the same enable rule: not sending and a body
                    // that is not blank. Only the recipient check in the handler can block a tap
                    // that is allowed here.
                    TextButton(
                        onClick = ScheduleLaterClickHandler(phone, invalidPhoneMessage, errorState, onScheduleLater, textState),
                        enabled = !sending && text.isNotBlank(),
                    ) {
                        Text(stringResource(R.string.action_send_later))
                    }
                    Spacer(Modifier.width(4.dp))
                    // The handler receives the sending and error states together with onSend, so
                    // it can switch the button to its sending label and show the error, if any,
                    // from onSend's result callback.
                    TextButton(
                        onClick = SendClickHandler(onSend, errorState, phone, invalidPhoneMessage, sendingState, textState),
                        enabled = !sending && text.isNotBlank(),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                imageVector = Icons.Default.Send,
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                            )
                            Spacer(Modifier.width(4.dp))
                            Text(
                                stringResource(
                                    if (sending) R.string.messages_sending else R.string.action_send,
                                ),
                            )
                        }
                    }
                }
                // The progress bar is shown while sending, next to the button's sending label.
                if (sending) {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }
}

// Canonical form of the entered recipient, or null after flagging it as invalid.
internal fun canonicalPhoneOrNull(
    phone: String,
    invalidPhoneMessage: String,
    errorMessage: MutableState<SendMessageError?>,
): String? {
    val canonical = E164.forSending(phone)
    // Only a failure writes the error. On success the earlier error value is left unchanged, so
    // clearing it is left to the caller.
    if (canonical == null) errorMessage.value = SendMessageError(invalidPhoneMessage)
    return canonical
}

/** As [canonicalPhoneOrNull], reporting the error through [onErrorChanged]; null for a blank [body]. */
internal fun validateComposeDestination(
    rawPhone: String,
    body: String,
    invalidPhoneMessage: String,
    onErrorChanged: (SendMessageError?) -> Unit,
): String? {
    // A blank body returns null without calling onErrorChanged, so the result alone does not show
    // whether the body or the number was rejected. Only the callback firing tells the two apart.
    if (body.isBlank()) return null
    val canonical = E164.forSending(rawPhone)
    // As in canonicalPhoneOrNull, a valid number does not report null to clear an earlier error.
    if (canonical == null) onErrorChanged(SendMessageError(invalidPhoneMessage))
    return canonical
}
