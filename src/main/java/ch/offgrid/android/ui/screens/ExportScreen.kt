/*
 * Builds the export screen and maps backup errors to German user-facing text. It shows how many
 * contacts and messages exist and collects a password twice, checking both entries with
 * passwordErrors. On submit it encrypts the data with app.backup.export and writes the result into
 * the cache folder "exports". It then hands that file to the system share sheet through a
 * FileProvider content URI and leaves the screen. Write or URI failures become
 * BackupError.WRITE_FAILED, which is shown as a note through BackupError.text.
 */
package ch.offgrid.android.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import ch.offgrid.android.domain.BackupError
import ch.offgrid.android.domain.BackupService
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.InfoRow
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconView
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Offers the local export file to the system share sheet. */
@Composable
fun ExportScreen(nav: NavHostController) {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flows start from an initial value (empty list, 0), so the info card shows zero counts
    // until the first emission arrives.
    val contacts by app.messaging.contacts.collectAsStateWithLifecycle(emptyList())
    val messageCount by app.messaging.messageCount.collectAsStateWithLifecycle(0)
    // These values use rememberSaveable and survive configuration changes. The working flag below
    // uses plain remember, so it starts as false again after the activity is recreated.
    var password by rememberSaveable { mutableStateOf("") }
    var repeat by rememberSaveable { mutableStateOf("") }
    // This flag is only set when the field loses focus while non-empty. Tabbing past an empty
    // field therefore shows no "too short" error yet.
    var passwordLeft by rememberSaveable { mutableStateOf(false) }
    var repeatLeft by rememberSaveable { mutableStateOf(false) }
    var submitted by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<BackupError?>(null) }
    var working by remember { mutableStateOf(false) }
    // The && binds tighter than ||, so the repeat error shows after submit or after leaving a
    // non-empty repeat field. For example, before any submit, leaving the repeat field empty keeps
    // its error hidden.
    val errors = passwordErrors(
        password,
        repeat,
        showPassword = submitted || passwordLeft,
        showRepeat = submitted || repeatLeft && repeat.isNotEmpty(),
    )

    Page {
        OgTopBar(title = "Daten exportieren", onBack = { nav.back() }, backLabel = "Zurück zu den Einstellungen")
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Für den Wechsel auf ein neues Handy. Die Datei enthält deine Schlüssel, darum wird sie mit einem Passwort verschlüsselt.",
                style = OgType.body2,
                modifier = Modifier.padding(start = 24.dp, top = 8.dp, end = 24.dp),
            )
            Spacer(Modifier.height(22.dp))
            OgCard {
                InfoRow("Kontakte und Schlüssel", contacts.size.toString(), height = 48.dp)
                InfoRow("Nachrichten", messageCount.toString(), last = true, height = 48.dp)
            }
            Spacer(Modifier.height(14.dp))
            OgCard(padded = true) {
                // Each edit clears the last backup error, so a stale "could not be saved" note
                // disappears as soon as the user types.
                OgTextField(
                    label = "Passwort",
                    value = password,
                    onChange = {
                        password = it
                        error = null
                    },
                    password = true,
                    error = errors.password,
                    onBlur = { if (password.isNotEmpty()) passwordLeft = true },
                    imeAction = ImeAction.Next,
                )
                OgTextField(
                    label = "Passwort wiederholen",
                    value = repeat,
                    onChange = {
                        repeat = it
                        error = null
                    },
                    password = true,
                    error = errors.repeat,
                    onBlur = { repeatLeft = true },
                    imeAction = ImeAction.Done,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OgIconView(
                        OgIcon.Info,
                        tint = Og.text3,
                        modifier = Modifier.padding(top = 1.dp),
                        size = 18.dp,
                    )
                    Text(
                        "Ohne Passwort lässt sich die Datei nicht mehr öffnen. Es gibt keine Wiederherstellung.",
                        style = OgType.help.copy(lineHeight = 1.45.em),
                    )
                }
            }
            // The note appears only after a failed export. It stays until a field is edited or the
            // next attempt starts.
            error?.let { OgNote(it.text()) }
        }

        Footer(0.dp) {
            // On click, the password is checked again with both errors forced visible, independent
            // of the blur flags. The export starts only when that check reports none. Setting
            // submitted keeps the inline errors visible afterwards.
            OgButton(
                label = if (working) "Wird erstellt …" else "Datei erstellen und teilen",
                onClick = {
                    submitted = true
                    val checked = passwordErrors(password, repeat, true, true)
                    if (!checked.none) return@OgButton
                    working = true
                    error = null
                    scope.launch {
                        try {
                            // The same timestamp goes to the export and to the file name, so both
                            // refer to one moment.
                            val now = System.currentTimeMillis()
                            val text = app.backup.export(password, now)
                            // Only the directory creation and file write run on the IO dispatcher;
                            // the rest of the coroutine stays in the composition's scope.
                            val file = withContext(Dispatchers.IO) {
                                // If the directory cannot be created, writeText throws an
                                // IOException, which is reported as WRITE_FAILED below.
                                val directory = File(context.cacheDir, "exports").apply { mkdirs() }
                                val target = directory.resolve(BackupService.fileName(now))
                                target.writeText(text)
                                target
                            }
                            // getUriForFile throws IllegalArgumentException when no provider with
                            // this authority covers the file's path. That exception is caught
                            // below.
                            val fileUri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
                            // The read-permission flag lets the receiving app open the content URI
                            // without direct access to the cache directory.
                            val send = Intent(Intent.ACTION_SEND)
                                .setType("application/octet-stream")
                                .putExtra(Intent.EXTRA_STREAM, fileUri)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            context.startActivity(Intent.createChooser(send, "Export teilen"))
                            // The screen closes as soon as the chooser is launched. It does not
                            // wait to learn whether the file was actually shared.
                            nav.back()
                        } catch (_: IOException) {
                            // Both write failures and URI failures surface as the same message.
                            error = BackupError.WRITE_FAILED
                        } catch (_: IllegalArgumentException) {
                            error = BackupError.WRITE_FAILED
                        } finally {
                            // The flag is reset on success and failure alike, which re-enables the
                            // button and restores its label.
                            working = false
                        }
                    }
                },
                enabled = !working,
                leading = OgIcon.Upload,
            )
        }
    }
}

/**
 * These constants are internal, so they are visible across the module but not outside it.
 */
internal const val PASSWORD_TOO_SHORT = "Mindestens 8 Zeichen."
internal const val PASSWORD_MISMATCH = "Die Passwörter stimmen nicht überein."

/**
 * The when has no else branch, so every BackupError value must have a case here. Adding an enum
 * value without a message will not compile.
 */
fun BackupError.text(): String = when (this) {
    BackupError.WRONG_PASSWORD -> "Falsches Passwort oder beschädigte Datei."
    BackupError.INVALID_FILE -> "Das ist keine OffGrid-Export-Datei."
    BackupError.WRITE_FAILED -> "Die Datei konnte nicht gespeichert werden."
}
