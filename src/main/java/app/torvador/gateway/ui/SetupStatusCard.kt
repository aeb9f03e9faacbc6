/*
 * Defines the two states a setup step can be in, and a full-width card that shows a step's title,
 * its detail in small text, and a status label. The label and its colour depend only on the step's
 * state.
 */
package app.torvador.gateway.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R

/** Where one setup step stands. */
enum class SetupStepState { DONE, ACTION_NEEDED }

/** A card for one setup step: its title, what it is for, and whether it is done. */
@Composable
fun SetupStatusCard(title: String, detail: String, state: SetupStepState, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, and fillMaxWidth is appended to it.
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(detail, style = MaterialTheme.typography.bodySmall)
            // The label reuses the permission granted and not-granted strings. ACTION_NEEDED is
            // drawn in the theme's error colour and DONE in its primary colour, and with two
            // states both conditions split the same way.
            Text(
                stringResource(if (state == SetupStepState.DONE) R.string.permissions_state_granted else R.string.permissions_state_not_granted),
                color = if (state == SetupStepState.ACTION_NEEDED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}
