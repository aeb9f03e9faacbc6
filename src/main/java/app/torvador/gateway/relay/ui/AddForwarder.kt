package app.torvador.gateway.relay.ui

import androidx.compose.runtime.MutableState

/**
 * Add a new forwarder from the add-forwarder dialog inputs.
 *
 * [addForwarderError] is always cleared at the top of the call, before
 * [RelaySettingsStateHolder.addForwarder] runs. On failure the dialog stays
 * open and [RelaySettingsStateHolder.forwardersError] is shown through
 * [addForwarderError]; `showAddForwarderDialog` is set to `false` only on
 * success.
 *
 * The [destination] parameter is passed on verbatim.
 */
suspend fun addForwarder(
    holder: RelaySettingsStateHolder,
    type: String,
    destination: String,
    filter: String,
    filterMode: String,
    senderFilter: String,
    botToken: String,
    role: String,
    addForwarderError: MutableState<String?>,
    showAddForwarderDialog: MutableState<Boolean>,
) {
    // Clearing first keeps a stale error from showing beside the result of this attempt.
    setAddForwarderError(addForwarderError, null)
    val added = holder.addForwarder(
        type = type,
        destination = destination,
        filter = filter,
        filterMode = filterMode,
        senderFilter = senderFilter,
        botToken = botToken,
        role = role,
    )
    // The dialog closes only on success, so the user's inputs stay in place to retry.
    if (added) {
        setShowAddForwarderDialog(showAddForwarderDialog, false)
    } else {
        // The holder's forwardersError is copied at this moment; later changes to it are not
        // mirrored.
        setAddForwarderError(addForwarderError, holder.forwardersError)
    }
}
