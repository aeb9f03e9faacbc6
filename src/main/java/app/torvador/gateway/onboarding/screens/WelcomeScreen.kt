package app.torvador.gateway.onboarding.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.torvador.gateway.R
import app.torvador.gateway.locale.LocalePrefs

/** First onboarding screen: what setup involves, the language switch, and Get started. */
@Composable
fun WelcomeScreen(onContinue: () -> Unit) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (booleanResource(R.bool.onboarding_language_switch)) {
            Row {
                TextButton(onClick = { switchLanguage(context, "ru") }, content = RussianLanguageLabel)
                TextButton(onClick = { switchLanguage(context, "en") }, content = EnglishLanguageLabel)
            }
        }
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.welcome_subtitle), style = MaterialTheme.typography.bodyLarge)
        listOf(
            R.string.welcome_step_connect_account to R.string.welcome_step1_body,
            R.string.welcome_step_grant_permissions to R.string.welcome_step2_body,
            R.string.welcome_step_background_work to R.string.welcome_step3_background_body,
            R.string.welcome_step_send_test_sms to R.string.welcome_step3_body,
        ).forEachIndexed { i, (title, body) ->
            Column {
                Text("${stringResource(R.string.welcome_step_label)} ${i + 1}: ${stringResource(title)}", style = MaterialTheme.typography.titleSmall)
                Text(stringResource(body), style = MaterialTheme.typography.bodyMedium)
            }
        }
        Button(onClick = onContinue, modifier = Modifier.fillMaxWidth(), content = GetStartedLabel)
    }
}

/** Stores the language and recreates the activity, whose base context then carries it. */
private fun switchLanguage(context: Context, tag: String) {
    LocalePrefs.setLanguageOverride(context, tag)
    var c = context
    while (c is ContextWrapper && c !is Activity) c = c.baseContext
    (c as? Activity)?.recreate()
}
