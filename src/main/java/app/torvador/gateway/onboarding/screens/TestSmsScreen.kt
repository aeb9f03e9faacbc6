/*
 * Runs the onboarding step that sends one test SMS to a phone number and reports the outcome
 * through OnboardingState. The screen keeps the typed text in local TextFieldValue state, while
 * OnboardingState holds the number itself and the TestSmsState. Pressing Send checks the SEND_SMS
 * permission at click time; it either calls sendTestSms directly or asks for the permission first
 * and sends from the launcher callback. sendTestSms trims and normalises the number, then drives
 * the state through beginTestSms and then success or failure. A LaunchedEffect watches for Success
 * and hands control back through onSuccess.
 */
package app.torvador.gateway.onboarding.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.TelephonyManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.torvador.gateway.R
import app.torvador.gateway.core.E164
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.TestSmsState
import app.torvador.gateway.ui.theme.TorvaDorTheme

/**
 * Send the user's first test SMS. When `state.testSmsState` becomes
 * [TestSmsState.Success], `onSuccess` is invoked. Skip moves on without
 * sending.
 *
 * The recipient field is prefilled with the SIM's own phone number via the
 * Telephony manager (best-effort) or left blank. The message is sent via
 * [SmsManager] directly.
 */
@Composable
fun TestSmsScreen(
    state: OnboardingState,
    onSuccess: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current

    // Local state keeps the cursor and selection that OnboardingState does not store; it is seeded
    // once from state.testSmsPhone and later synced by the effect below and by onValueChange.
    var phoneField by remember { mutableStateOf(TextFieldValue(state.testSmsPhone)) }

    // Keep the field in sync when the number changes outside the field
    // (prefill, normalisation), with the cursor placed at the end.
    LaunchedEffect(state.testSmsPhone) {
        // When the change came from typing, onValueChange has already set phoneField to the same
        // text, so this check leaves the user's cursor where it is.
        if (state.testSmsPhone != phoneField.text) {
            phoneField = TextFieldValue(state.testSmsPhone, TextRange(state.testSmsPhone.length))
        }
    }

    // The launcher is only launched from the Send button when SEND_SMS is not yet granted; a grant
    // resumes the same sendTestSms call the button would have made.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            sendTestSms(context, state)
        } else {
            state.onTestSmsFailure("Permission to send SMS was denied")
        }
    }

    // Pre-fill the test phone number from the SIM once.
    LaunchedEffect(Unit) {
        // Prefill only when the field is empty, so a number that is already in state is never
        // overwritten by the SIM lookup.
        if (state.testSmsPhone.isBlank()) {
            val own = detectOwnPhoneNumber(context)
            // detectOwnPhoneNumber returns "" when the number is unavailable or permission is
            // missing, and in that case the field stays blank.
            if (own.isNotBlank()) state.onTestSmsPhoneChange(own)
        }
    }

    // Keyed on testSmsState, this fires on each change of that state. If the screen is entered
    // while the state is already Success, onSuccess is invoked right away.
    LaunchedEffect(state.testSmsState) {
        if (state.testSmsState is TestSmsState.Success) {
            onSuccess()
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            Text(stringResource(R.string.test_sms_step_title), style = MaterialTheme.typography.titleLarge)
        }
        Spacer(Modifier.height(16.dp))

        Text(
            stringResource(R.string.test_sms_intro),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        OutlinedTextField(
            value = phoneField,
            onValueChange = { tfv ->
                state.onTestSmsPhoneChange(tfv.text)
                // If the state rewrote the input, show its version with the cursor at the end.
                phoneField = if (state.testSmsPhone != tfv.text) {
                    TextFieldValue(state.testSmsPhone, TextRange(state.testSmsPhone.length))
                } else {
                    tfv
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.test_sms_phone_label)) },
            placeholder = { Text(stringResource(R.string.test_sms_phone_hint)) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )
        Spacer(Modifier.height(16.dp))

        // Enabled only with a non-blank number and no send in progress; sendTestSms still
        // re-checks blankness after trimming, because "  " passes isNotBlank only if other
        // characters exist.
        Button(
            onClick = {
                val permitted = ContextCompat.checkSelfPermission(
                    context, Manifest.permission.SEND_SMS,
                ) == PackageManager.PERMISSION_GRANTED
                if (permitted) sendTestSms(context, state)
                else permissionLauncher.launch(Manifest.permission.SEND_SMS)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = state.testSmsPhone.isNotBlank() && state.testSmsState !is TestSmsState.Sending,
        ) { Text(stringResource(R.string.test_sms_send_button)) }
        Spacer(Modifier.height(8.dp))
        // Skip is disabled while Sending, just like Send, so the user cannot leave in the middle
        // of a send.
        TextButton(
            onClick = onSkip,
            modifier = Modifier.fillMaxWidth(),
            enabled = state.testSmsState !is TestSmsState.Sending,
        ) { Text(stringResource(R.string.test_sms_skip)) }
        Text(
            stringResource(R.string.test_sms_skip_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Spacer(Modifier.height(24.dp))
        TestSmsStateBlock(state.testSmsState)
    }
}

@Composable
private fun TestSmsStateBlock(state: TestSmsState) {
    // Idle draws nothing, so before the first attempt no status row takes up space under the
    // buttons.
    when (state) {
        TestSmsState.Idle -> Unit
        TestSmsState.Sending -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator()
            Spacer(Modifier.width(12.dp))
            Text(stringResource(R.string.test_sms_sending))
        }
        TestSmsState.Success -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(8.dp))
            Text(stringResource(R.string.test_sms_sent))
        }
        is TestSmsState.Failed -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Warning, contentDescription = null, tint = MaterialTheme.colorScheme.error)
            Spacer(Modifier.width(8.dp))
            // The failure reason is the text passed to onTestSmsFailure: a resource string, the
            // denial message, or the exception text from sendTestSms.
            Text(stringResource(R.string.test_sms_failed, state.reason))
        }
    }
}

/**
 * Validation failures return before beginTestSms, so those paths go straight to a failure state
 * and never pass through Sending.
 */
private fun sendTestSms(context: Context, state: OnboardingState) {
    val target = state.testSmsPhone.trim()
    if (target.isBlank()) {
        state.onTestSmsFailure(context.getString(R.string.test_sms_phone_blank))
        return
    }
    // A null from E164.forSending means the trimmed input could not be turned into a sendable
    // number.
    val normalized = E164.forSending(target)
    if (normalized == null) {
        state.onTestSmsFailure(context.getString(R.string.test_sms_phone_invalid))
        return
    }
    // Surface the normalised number back so the UI shows what was actually
    // passed to SmsManager.
    if (normalized != target) state.onTestSmsPhoneChange(normalized)
    // Marks the attempt as started before the platform call, so each path after this line ends in
    // exactly one onTestSmsSuccess or onTestSmsFailure.
    state.beginTestSms()
    try {
        // On API 31 (S) and above the SmsManager comes from the context's system service; older
        // releases use the deprecated process-wide default.
        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // With null sent and delivery intents there is no callback, so success below only means
        // this call returned without throwing.
        manager?.sendTextMessage(normalized, null, "TorvaDor test SMS", null, null)
        state.onTestSmsSuccess()
    } catch (e: Throwable) {
        // The reason falls back in order: the exception message, then the exception's class name,
        // then a fixed text. For example, a SecurityException with no message becomes
        // "SecurityException".
        state.onTestSmsFailure(e.message ?: e::class.simpleName ?: "send failed")
    }
}

/**
 * Returns the SIM's line1Number, or "" when the service is missing, the number is null, or reading
 * it throws SecurityException because the phone-number permission is missing.
 */
private fun detectOwnPhoneNumber(context: Context): String {
    return try {
        val tm = context.getSystemService(TelephonyManager::class.java)
        @Suppress("DEPRECATION")
        tm?.line1Number ?: ""
    } catch (_: SecurityException) {
        ""
    }
}

/**
 * A relaxed mockk OnboardingState returns default values for every property and call, so the
 * preview renders without a real onboarding flow.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun TestSmsScreenPreview() {
    TorvaDorTheme { TestSmsScreen(state = io.mockk.mockk(relaxed = true), onSuccess = {}, onSkip = {}, onBack = {}) }
}
