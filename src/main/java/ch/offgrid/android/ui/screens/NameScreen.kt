/*
 * Shows the second onboarding step, where the user enters a display name and is asked for
 * notification permission only after that. Submitting either starts the Android 13+ permission
 * request or goes straight to finish(). The permission callback calls finish() whatever the user
 * answers. finish() runs in the composition's coroutine scope: it stores the trimmed name and the
 * onboarding flag, tries to send the name to the identity service, then calls onDone. The saving
 * flag stops a second submit once one has started.
 */
package ch.offgrid.android.ui.screens

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Größe in Bytes = UTF-8, max. 24 (Umlaute zählen doppelt).
const val NAME_ERROR = "Der Name muss 1 bis 24 Byte lang sein (Umlaute zählen doppelt)."

/**
 * Onboarding 2/2: Anzeigename (max. 24 Byte) → **dann erst** Benachrichtigungs-Berechtigung.
 * Speichert Name und Flag und ruft danach onDone auf.
 */
@Composable
fun NameScreen(onDone: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed name across configuration changes, while saving uses plain
    // remember and starts as false again after recreation.
    var name by rememberSaveable { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    // Recomputed on every recomposition from the current name; it drives the submit guard, the
    // error text and the button state.
    val valid = MessageLimits.isValidName(name)

    // Speichert Name und Onboarding-Flag, meldet den Namen dem Identitätsdienst und geht weiter.
    fun finish() {
        scope.launch {
            val trimmed = name.trim()
            app.settings.put("display_name", trimmed)
            app.settings.put("onboarded", "true")
            // Name in den Identitätsdienst übernehmen (best effort).
            runCatching {
                app.antenna.call("id.set_name", buildJsonObject { put("name", trimmed) })
            }
            // Called inside the coroutine after both settings writes, so navigation happens only
            // once they have returned.
            onDone()
        }
    }

    // Berechtigung anfragen (API 33+), dann wechseln — unabhängig vom Ergebnis.
    val notifLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { finish() }
    fun submit() {
        // This guard matters for the keyboard Done action, which calls submit directly and is not
        // blocked by the button's enabled state.
        if (!valid || saving) return
        // Set before either branch and never reset here, so taps while the permission dialog is
        // open are ignored.
        saving = true
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so the dialog is
        // requested only there and only when the notifier cannot already post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !app.notifier.canPost()) {
            notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            finish()
        }
    }

    Page {
        Column(Modifier.weight(1f).padding(top = 56.dp)) {
            Column(
                Modifier.padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    "SCHRITT 2 VON 2",
                    style = OgType.section.copy(color = Og.accent),
                )
                Text("Wie heisst du?", style = OgType.display, modifier = Modifier.semantics { heading() })
                Text(
                    "Dieser Name wird beim Hinzufügen an deine Kontakte übertragen.",
                    style = OgType.body2.copy(fontSize = 16.sp),
                )
            }

            Spacer(Modifier.height(24.dp))
            OgCard(padded = true) {
                OgTextField(
                    label = "Anzeigename",
                    value = name,
                    onChange = { name = MessageLimits.clampToBytes(it, MessageLimits.MAX_NAME_BYTES) },
                    error = if (name.isNotEmpty() && !valid) NAME_ERROR else null,
                    capitalization = KeyboardCapitalization.Words,
                    imeAction = ImeAction.Done,
                    onImeAction = ::submit,
                )
            }
        }

        Footer {
            OgButton("Los gehts", onClick = ::submit, enabled = valid && !saving)
        }
    }
}
