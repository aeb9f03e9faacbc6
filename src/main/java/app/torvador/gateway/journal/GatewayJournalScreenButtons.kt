package app.torvador.gateway.journal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.torvador.gateway.R

/** Top-app bar back arrow. */
internal val journalBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.action_back),
    )
}

/** Clear button label. */
internal val journalClearLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.gateway_journal_clear))
}

/** Test-send button label. */
internal val journalTestSendLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.gateway_journal_test_send))
}
