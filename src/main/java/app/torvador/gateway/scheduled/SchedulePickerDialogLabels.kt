/*
 * Holds the button labels and title text for the schedule picker's date and time steps as
 * top-level composable lambdas, each reading a localized string resource when composed. The
 * lambdas with a RowScope receiver fit row-scoped button content slots. The date title is a plain
 * composable with its own padding. Being top-level vals, each lambda is created once and reused
 * across recompositions.
 */
package app.torvador.gateway.scheduled

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R

internal val schedulePickerNextLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_next))
}

internal val schedulePickerDateCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
}

/**
 * Typed as a plain composable rather than RowScope content, so it fits a title slot; the padding
 * insets the text from the dialog edges.
 */
internal val schedulePickerDateTitle = @Composable {
    Text(
        text = stringResource(R.string.schedule_pick_date),
        modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp)
    )
}

internal val schedulePickerBackLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_back))
}

/**
 * Shows the same text as the date cancel label but is a separate value for the time step.
 */
internal val schedulePickerTimeCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_cancel))
}

internal val schedulePickerDoneLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.action_done))
}
