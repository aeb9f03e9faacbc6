package app.torvador.gateway.onboarding.screens

import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.torvador.gateway.R
import app.torvador.gateway.onboarding.OnboardingState
import app.torvador.gateway.onboarding.rememberOnboardingState
import app.torvador.gateway.relay.edition.InboundSms
import app.torvador.gateway.ui.SetupStatusCard
import app.torvador.gateway.ui.SetupStepState
import app.torvador.gateway.ui.theme.TorvaDorTheme

/**
 * Onboarding permissions step. Shows a status card per permission, lets the
 * user request all still-denied runtime permissions at once, and records
 * whether the required ones are granted before continuing or skipping.
 */
@Composable
fun PermissionsScreen(
    state: OnboardingState,
    onContinue: () -> Unit,
    onSkip: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val sendSmsTitle = stringResource(R.string.permissions_card_send_sms_title)
    val receiveSmsTitle = stringResource(R.string.permissions_card_receive_sms_title)
    val fgTitle = stringResource(R.string.permissions_card_foreground_title)
    val notificationsTitle = stringResource(R.string.permissions_card_notifications_title)
    val phoneStateTitle = stringResource(R.string.permissions_card_phone_state_title)
    val sendSmsBody = stringResource(R.string.permissions_body_send_sms)
    val receiveSmsBody = stringResource(R.string.permissions_body_receive_sms)
    val fgBody = stringResource(R.string.permissions_body_foreground)
    val notificationsBody = stringResource(R.string.permissions_body_notifications)
    val phoneStateBody = stringResource(R.string.permissions_body_phone_state)

    // Computed once per context; when false, the RECEIVE_SMS entry is left out, so it has no card,
    // is never requested and does not count towards requiredGranted.
    val smsSupported = remember(context) { InboundSms.isSupported(context) }
    // Plain remember, not rememberSaveable, so the flag resets when the composable is recreated.
    // It only controls whether the restricted-access hint is shown.
    val requestedOnce = remember { mutableStateOf(false) }

    // Rebuilt when any resolved string or smsSupported changes. The list order is the card order
    // on screen. For example, on API 33+ with SMS supported there are five entries; below API 33
    // without SMS support there are three: send_sms, fgs and phone_state.
    val permissions = remember(
        sendSmsTitle, receiveSmsTitle, fgTitle, notificationsTitle, phoneStateTitle,
        sendSmsBody, receiveSmsBody, fgBody, notificationsBody, phoneStateBody, smsSupported,
    ) {
        buildList {
            // send_sms, sms and fgs pass no required argument, so they take PermissionCardSpec's
            // default.
            add(
                PermissionCardSpec(
                    key = "send_sms",
                    title = sendSmsTitle,
                    body = sendSmsBody,
                    runtimePermission = android.Manifest.permission.SEND_SMS,
                ),
            )
            if (smsSupported) {
                add(
                    PermissionCardSpec(
                        key = "sms",
                        title = receiveSmsTitle,
                        body = receiveSmsBody,
                        runtimePermission = android.Manifest.permission.RECEIVE_SMS,
                    ),
                )
            }
            // With no runtime permission, this entry is never passed to the launcher and always
            // reads as granted.
            add(
                PermissionCardSpec(
                    key = "fgs",
                    title = fgTitle,
                    body = fgBody,
                    runtimePermission = null,
                ),
            )
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
            // devices get no notifications card.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(
                    PermissionCardSpec(
                        key = "notifications",
                        title = notificationsTitle,
                        body = notificationsBody,
                        runtimePermission = android.Manifest.permission.POST_NOTIFICATIONS,
                        required = false,
                    ),
                )
            }
            add(
                PermissionCardSpec(
                    key = "phone_state",
                    title = phoneStateTitle,
                    body = phoneStateBody,
                    runtimePermission = android.Manifest.permission.READ_PHONE_STATE,
                    required = false,
                ),
            )
        }
    }

    // Entries without a runtime permission have nothing to grant and count as granted.
    val grants = remember {
        // Remembered without keys, so the map is built from the first permissions list only. After
        // that, it changes only through the launcher callback. A grant changed in system settings
        // is not picked up while this composition lives.
        mutableStateOf(
            permissions.associate { perm ->
                val isGranted = perm.runtimePermission?.let {
                    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
                } ?: true
                perm.key to isGranted
            },
        )
    }

    // Collects runtime permissions in list order. Each one is mapped back to its card by the first
    // entry with the same permission string.
    val toRequest = permissions.mapNotNull { it.runtimePermission }
    // Keeps only permissions whose entry is explicitly false. A key absent from grants gives null,
    // which is dropped here and also shows as not granted on its card. Example: SEND_SMS granted
    // and READ_PHONE_STATE denied gives [READ_PHONE_STATE].
    val notGrantedYet = toRequest.filter { granted ->
        grants.value[permissions.first { it.runtimePermission == granted }.key] == false
    }

    // The callback copies the map, applies each result and assigns a new map, so grants changes
    // and the screen recomposes. Results for permissions not in the list are skipped. An empty
    // result, such as a dismissed dialog, leaves every grant as it was.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { results ->
        val updated = grants.value.toMutableMap()
        results.forEach { (perm, isGranted) ->
            val key = permissions.firstOrNull { it.runtimePermission == perm }?.key ?: return@forEach
            updated[key] = isGranted
        }
        grants.value = updated
    }

    // True only if every entry marked required reads exactly true. With no required entries, all()
    // on an empty list returns true.
    val requiredGranted = permissions.filter { it.required }.all { grants.value[it.key] == true }

    // Both the continue and skip buttons pass the same requiredGranted value into the onboarding
    // state through this helper.
    fun updateGranted(granted: Boolean) {
        state.setGranted(granted)
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description, so accessibility services announce the button
            // without a label.
            IconButton(
                onClick = onBack,
                content = {
                    Icon(imageVector = Icons.Outlined.ArrowBack, contentDescription = null)
                },
            )
            Text(
                text = stringResource(R.string.onboarding_step3_title),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The intro string is formatted with the app name as its argument.
        Text(
            text = stringResource(R.string.permissions_intro, stringResource(R.string.app_name)),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(16.dp))

        // Cards follow list order. A card shows as done only when its grant is exactly true.
        permissions.forEach { perm ->
            PermissionCard(
                title = perm.title,
                body = perm.body,
                granted = grants.value[perm.key] == true,
            )
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(16.dp))

        // Shown while anything is left to request. Pressing it asks only for the still-denied
        // permissions, all in one system request.
        if (notGrantedYet.isNotEmpty()) {
            Button(
                onClick = {
                    requestedOnce.value = true
                    launcher.launch(notGrantedYet.toTypedArray())
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.permissions_request_button)) }
            Spacer(Modifier.height(8.dp))
        }

        // Appears only after at least one request attempt while some permission is still denied.
        // It disappears once everything has been granted.
        if (requestedOnce.value && notGrantedYet.isNotEmpty()) {
            Text(
                text = stringResource(R.string.permissions_restricted_hint, stringResource(R.string.app_name)),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(12.dp))
        }

        // Example: all required entries granted but phone_state denied gives enabled. SEND_SMS
        // denied makes requiredGranted false and leaves notGrantedYet non-empty, so the button is
        // disabled.
        val onContinueEnabled = requiredGranted || notGrantedYet.isEmpty()
        // The grant flag is written to the onboarding state before onContinue runs, so the next
        // step sees the current value.
        Button(
            onClick = {
                updateGranted(requiredGranted)
                onContinue()
            },
            enabled = onContinueEnabled,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.action_continue)) }

        // Always enabled, unlike Continue. It can record false for the required grants and still
        // move on through onSkip.
        TextButton(
            onClick = {
                updateGranted(requiredGranted)
                onSkip()
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.permissions_continue_anyway)) }
    }
}

/**
 * Maps the boolean onto the shared setup card: DONE when granted, otherwise ACTION_NEEDED.
 */
@Composable
private fun PermissionCard(
    title: String,
    body: String,
    granted: Boolean,
) {
    SetupStatusCard(
        title = title,
        detail = body,
        state = if (granted) SetupStepState.DONE else SetupStepState.ACTION_NEEDED,
    )
}

/**
 * Preview only: uses a fresh onboarding state and no-op callbacks, so the buttons do nothing here.
 */
@Composable
@Preview(showSystemUi = true)
private fun PermissionsScreenPreview() {
    TorvaDorTheme {
        PermissionsScreen(state = rememberOnboardingState(), onContinue = {}, onSkip = {}, onBack = {})
    }
}
