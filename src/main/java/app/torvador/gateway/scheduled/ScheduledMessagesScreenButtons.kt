/*
 * Supplies the back and delete icons and a row-scoped button label for the scheduled messages
 * screen as top-level composable lambdas that resolve localized strings when composed.
 */
package app.torvador.gateway.scheduled

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and the description names the back
 * action for screen readers.
 */
internal val scheduledMessagesBackIcon = @Composable {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back)
    )
}

internal val scheduledMessagesAllowExactLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.schedule_inexact_action))
}

/**
 * The description comes from the cancel string, so screen readers announce this delete icon as
 * cancelling.
 */
internal val scheduledMessagesCancelIcon = @Composable {
    Icon(
        imageVector = Icons.Filled.Delete,
        contentDescription = stringResource(R.string.scheduled_cancel)
    )
}
