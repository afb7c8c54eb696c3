/*
 * Renders the settings screen and runs its profile-name, delete-all and factory-reset flows.
 * SettingsScreen collects antenna, settings, contact and message-count flows and keeps the UI
 * flags. It passes these as State holders, not plain values, so the card content and dispose-time
 * code read current values rather than a snapshot. Destructive work runs on app.scope, and results
 * are written back to screen state through the screen's own coroutine scope. The reset moves
 * through steps 0, 1, 2 and then the resetting flag, and only one of those dialogs is shown at a
 * time.
 */
package ch.offgrid.android.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.offgrid.android.AppContainer
import ch.offgrid.android.domain.Formats
import ch.offgrid.android.domain.KeyPattern
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.domain.ResetResult
import ch.offgrid.android.ui.components.CardDivider
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconView
import ch.offgrid.android.ui.components.OgSwitch
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.components.rememberNow
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Entry composable; nav is used to leave the screen after a successful delete-all.
 */
@Composable
fun SettingsScreen(nav: NavHostController) {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // Permission request; the result is ignored.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    // Each flow is kept both as a State object and as a delegated value: the State is handed to
    // helpers that read .value later, and the delegate is for reads in this body.
    val antennaState = app.antenna.state.collectAsStateWithLifecycle()
    val antenna by antennaState
    val settingsState = app.settings.values.collectAsStateWithLifecycle()
    val settings by settingsState
    val contactsState = app.messaging.contacts.collectAsStateWithLifecycle(emptyList())
    val contacts by contactsState
    val messageCount = app.messaging.messageCount.collectAsStateWithLifecycle(0)
    // installId starts as null and is filled once the suspend call in app.settings returns.
    val installId by produceState<String?>(null) {
        value = app.settings.installId()
    }

    // Profile name, edited locally and seeded from the persisted value once it loads.
    val nameState = rememberSaveable { mutableStateOf<String?>(null) }
    var name by nameState
    val nameError = rememberSaveable { mutableStateOf(false) }
    // Delete-all: wipes contacts and messages; the dialog text depends on
    // whether the antenna is connected.
    val confirmDeleteState = rememberSaveable { mutableStateOf(false) }
    var confirmDelete by confirmDeleteState
    // deleting, deleteError, resetting and its messages use remember, not rememberSaveable, so
    // they last only while this composition lives, unlike the name, confirmDelete and resetStep.
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val deleteErrorState = remember { mutableStateOf<String?>(null) }
    var deleteError by deleteErrorState

    // Reset to factory — destructive. Two-step modal (AlertDialog):
    //   0 = idle · 1 = warning · 2 = confirmation.
    val resetStepState = rememberSaveable { mutableStateOf(0) }
    var resetStep by resetStepState
    val resettingState = remember { mutableStateOf(false) }
    var resetting by resettingState
    // resetError and resetDone are passed to resetAntenna and the screen content, which show any
    // message put here.
    val resetError = remember { mutableStateOf<String?>(null) }
    val resetDone = remember { mutableStateOf<String?>(null) }

    // Keyed on the stored name, but it only seeds while the field is still null, so a local edit
    // is never overwritten. If settings load "Anna", name becomes "Anna". A later save of "Ben"
    // reruns the effect, but name is no longer null and stays as typed.
    LaunchedEffect(settings["display_name"]) {
        if (name == null) name = settings["display_name"]
    }

    // The own public key is the preferred seed; installId is the fallback until that key is
    // stored. The pattern is rebuilt only when one of these two changes.
    val keyPattern = remember(settings["own_public_key"], installId) {
        KeyPattern.fromSeed(settings["own_public_key"] ?: installId ?: "")
    }

    // Save a pending name edit when leaving the screen.
    DisposableEffect(Unit) {
        // Keyed on Unit, so it is set up once per entry into composition. It gets the holders, not
        // their values, so the save on disposal sees the last typed name and current settings.
        SaveNameOnDispose(app, nameState, nameError, settingsState)
    }

    // overallLevel is the best signal across active contacts only. For levels 2 and 3 it is 3;
    // with no active contact, maxOrNull yields null and the level is 0.
    val now = rememberNow()
    val activeContacts = contacts.filter { it.state == "active" }
    val overallLevel = activeContacts
        .map { Formats.signalLevel(it.lastRssi, it.lastSeenAt, now) }
        .maxOrNull() ?: 0

    Page {
        // Arguments are positional, so their order must match the callee's parameter list exactly.
        SettingsScreenContent(
            nav, keyPattern, nameState, nameError, settingsState, app, focus, resetStepState, overallLevel,
            antennaState, resetError, resetDone, resettingState, scope, ctx, notifLauncher, confirmDeleteState,
            contactsState, messageCount, deletingState, deleteErrorState,
        )
    }

    // Step 1: warning before the destructive action.
    if (resetStep == 1) {
        // Wording depends on how many contacts are paired with this antenna.
        val mine = contacts.count { it.deviceId == antenna.deviceId }
        // Counts only contacts paired with the current antenna's deviceId. With 3 matches the
        // sentence reads "Deine 3 Kontakte müssen"; with none it falls back to new contacts.
        val scopeSentence = when {
            mine == 1 -> "Dein Kontakt muss"
            mine > 1 -> "Deine $mine Kontakte müssen"
            else -> "Neue Kontakte müssen"
        }
        // Confirm only advances to step 2; dismiss or Cancel returns to 0 without touching the
        // antenna.
        AlertDialog(
            onDismissRequest = { resetStep = 0 },
            confirmButton = {
                TextButton(onClick = { resetStep = 2 }) { Text("Zurücksetzen") }
            },
            dismissButton = {
                TextButton(onClick = { resetStep = 0 }) { Text("Abbrechen") }
            },
            title = { Text("Antenne zurücksetzen") },
            text = {
                Text(
                    "Die Antenne wird auf Werkseinstellungen zurückgesetzt.\n\n" +
                        "• Ihre Identität und alle Schlüssel werden gelöscht. " +
                        "Sie bekommt eine neue Antennen-ID.\n" +
                        "• $scopeSentence neu gekoppelt werden: Ihr scannt eure Codes " +
                        "erneut. Bis dahin kannst du nicht schreiben.\n" +
                        "• Deine Chats bleiben auf diesem Handy und bleiben lesbar. " +
                        "Nachrichten, die noch unterwegs waren, gelten als nicht zugestellt.\n" +
                        "• Die Antenne startet neu und wird für dieses Handy eingerichtet. " +
                        "Das dauert einige Sekunden; zieh das Kabel nicht ab.\n\n" +
                        "Das lässt sich nicht rückgängig machen.",
                    style = OgType.body,
                )
            },
            containerColor = Og.surface,
            shape = RoundedCornerShape(Og.rCard),
        )
    }

    // Step 2: second confirmation, then the reset runs on the app scope.
    if (resetStep == 2) {
        // Confirm first sets step 0 and resetting true, so the progress dialog replaces this one
        // in the same recomposition before any work starts.
        AlertDialog(
            onDismissRequest = { resetStep = 0 },
            confirmButton = {
                TextButton(onClick = {
                    resetStep = 0
                    resetting = true
                    app.scope.launch {
                        try {
                            // Runs on app.scope so the reset is not cancelled by leaving the
                            // screen; the screen scope and holders are passed in for updates that
                            // touch composition state.
                            resetAntenna(app, scope, resettingState, resetDone, resetError)
                        } catch (t: Throwable) {
                            // Failure is posted through the screen scope; if the screen has left,
                            // that scope is cancelled and the post does not run. A null exception
                            // message falls back to the fixed German text.
                            scope.launch {
                                resetError.value = t.message ?: "Zurücksetzen fehlgeschlagen"
                                resetting = false
                            }
                        }
                    }
                }) { Text("Ja, zurücksetzen") }
            },
            dismissButton = {
                TextButton(onClick = { resetStep = 0 }) { Text("Abbrechen") }
            },
            title = { Text("Wirklich zurücksetzen?") },
            text = {
                Text(
                    "Die Antenne wird jetzt zurückgesetzt. Alle Kopplungen gehen verloren.",
                    style = OgType.body,
                )
            },
            containerColor = Og.surface,
            shape = RoundedCornerShape(Og.rCard),
        )
    }

    // Reset in flight — non-dismissable progress.
    if (resetting) {
        // No buttons, an empty dismiss handler, and back/outside taps disabled, so only clearing
        // resetting removes it. The text follows antenna.ready and switches to the restart wording
        // while the antenna is not ready.
        AlertDialog(
            onDismissRequest = { },
            confirmButton = {},
            text = {
                Text(
                    if (antenna.ready) "Antenne wird zurückgesetzt …" else "Antenne startet neu …",
                    style = OgType.body,
                )
            },
            properties = DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
            ),
            containerColor = Og.surface,
            shape = RoundedCornerShape(Og.rCard),
        )
    }

    // Delete-all confirmation. Phrased for both connectivity cases so the user
    // knows whether the antenna's own memory is wiped too. Destructive.
    if (confirmDelete) {
        // Confirm hides this dialog and sets deleting before launching, the same ordering as the
        // reset confirmation.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    deleting = true
                    app.scope.launch {
                        try {
                            // deleteAll reports a ResetResult instead of throwing for an expected
                            // refusal; exceptions land in the catch below.
                            val result = app.messaging.deleteAll()
                            // DONE and NOT_CONNECTED both count as success. Any other result keeps
                            // the screen open and shows result.text().
                            scope.launch {
                                deleting = false
                                // On success the screen leaves itself. deleting is cleared first.
                                // Nothing is deleted when the antenna refused its reset.
                                if (result == ResetResult.DONE || result == ResetResult.NOT_CONNECTED) nav.popBackStack()
                                else deleteError = result.text()
                            }
                        } catch (t: Throwable) {
                            // Thrown errors take the same path as a refused result: a message with
                            // a fixed fallback, and deleting cleared.
                            scope.launch {
                                deleteError = t.message ?: "Löschen fehlgeschlagen"
                                deleting = false
                            }
                        }
                    }
                }) { Text("Löschen") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Abbrechen") }
            },
            text = {
                Text(
                    if (antenna.ready) {
                        "Alle Kontakte und Nachrichten löschen und die Antenne auf " +
                            "Werkseinstellungen zurücksetzen? Danach müsst ihr euch neu " +
                            "koppeln. Das lässt sich nicht rückgängig machen."
                    } else {
                        "Alle Kontakte und Nachrichten auf diesem Handy löschen? Die Antenne " +
                            "ist nicht verbunden und behält ihre Kontakte; verbinde sie zuerst, " +
                            "um sie mitzulöschen. Das lässt sich nicht rückgängig machen."
                    },
                    style = OgType.body,
                )
            },
            containerColor = Og.surface,
            shape = RoundedCornerShape(Og.rCard),
        )
    }

}

// Stores a valid, changed name locally and sends it to the antenna.
internal fun saveName(
    app: AppContainer,
    name: MutableState<String?>,
    nameError: MutableState<Boolean>,
    settings: State<Map<String, String>>,
) {
    // A null name means the field was never seeded or edited, so nothing is saved. Surrounding
    // spaces are dropped, so "  Anna " is checked and stored as "Anna".
    val value = name.value?.trim() ?: return
    // An invalid name only raises the error flag; nothing is stored or sent. The text field clears
    // the flag on the next keystroke.
    if (!MessageLimits.isValidName(value)) {
        nameError.value = true
    } else if (value != settings.value["display_name"]) {
        // An unchanged name is skipped, so losing focus without editing causes no writes. Both
        // writes run on app.scope and outlive the screen.
        app.scope.launch {
            // The local store is written first and does not depend on the antenna call.
            app.settings.put("display_name", value)
            // Antenna failures are swallowed, so the name is kept locally even when the antenna is
            // unreachable.
            runCatching {
                app.antenna.call("id.set_name", buildJsonObject { put("name", value) })
            }
        }
    }
}


/** Profile card: the name, saved when the field loses focus. */
internal fun profileCardContent(
    name: MutableState<String?>,
    nameError: MutableState<Boolean>,
    settings: State<Map<String, String>>,
    app: AppContainer,
    focus: FocusManager,
): @Composable ColumnScope.() -> Unit = {
    OutlinedTextField(
        value = name.value ?: "",
        onValueChange = {
            name.value = it
            nameError.value = false
        },
        label = { Text("Name") },
        isError = nameError.value,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { focus.clearFocus() }),
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { if (!it.isFocused) saveName(app, name, nameError, settings) },
    )
    if (nameError.value) Text("Ungültiger Name", style = OgType.help)
}

/** Receive card: notifications, then background receive and vibration. */
internal fun receiveCardContent(
    scope: CoroutineScope,
    app: AppContainer,
    context: Context,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    settings: State<Map<String, String>>,
): @Composable ColumnScope.() -> Unit = {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        // Only API 33 (TIRAMISU) and later have a runtime notification permission, so older
        // versions show neither this row nor its divider. The grant is read on each recomposition
        // of this block.
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        // The switch reflects the grant and is disabled once granted, so it cannot be turned off
        // here. The new Boolean is ignored; any tap only launches the permission request, whose
        // result is discarded.
        SwitchRow(
            title = "Benachrichtigungen",
            help = if (granted) null else "Tippen, um Benachrichtigungen zu erlauben.",
            checked = granted,
            enabled = !granted,
            onChange = { notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS) },
        )
        CardDivider()
    }

    BackgroundVibrationRows(scope, app, context, notificationPermission, settings)
}

// Settings row with a switch; the whole row toggles.
@Composable
fun SwitchRow(
    title: String,
    help: String?,
    checked: Boolean,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    // The row is 68dp tall with help text and 60dp without. When disabled, toggleable ignores taps
    // and the row is drawn at 0.4 alpha. On tap, toggleable passes !checked to onChange.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (help != null) 68.dp else 60.dp)
            .alpha(if (enabled) 1f else 0.4f)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onChange,
            )
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // weight(1f) gives the text all width left over, which pushes the switch to the row's end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(title, style = OgType.body)
            if (help != null) Text(help, style = OgType.help.copy(fontSize = 13.sp))
        }
        // The row's toggleable handles input and semantics; the switch only shows the state.
        OgSwitch(
            checked = checked,
            onCheckedChange = null,
        )
    }
}

/**
 * Navigation-style row: the whole row is one button with a minimum height of 72dp, and onClick
 * fires on a tap anywhere on it.
 */
@Composable
fun LinkRow(icon: OgIcon, title: String, text: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The icon is always accent-colored at 22dp; the text column beside it takes the rest of
        // the width.
        OgIconView(icon, Og.accent, size = 22.dp)
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            // The title uses a heavier, larger variant of bodyStrong, and the subtitle uses the
            // smaller help style.
            Text(title, style = OgType.bodyStrong.copy(fontSize = 16.sp, fontWeight = FontWeight(600)))
            Text(text, style = OgType.help.copy(fontSize = 13.sp))
        }
    }
}
