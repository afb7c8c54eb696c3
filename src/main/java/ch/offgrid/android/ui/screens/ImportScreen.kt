/*
 * Lets the user pick an export file through the system document picker, type its password and
 * replace this phone's data with the file's contents. The picker callback stores the chosen Uri
 * and a display name. The import button then reads the file on the IO dispatcher, capped at one
 * byte over MAX_BACKUP_BYTES, and hands the result to app.backup.import. On success it opens
 * "kontakte" with the back stack cleared. Failures that importError maps to a BackupError are
 * shown under the password field, and any other exception is rethrown.
 */
package ch.offgrid.android.ui.screens

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import ch.offgrid.android.domain.BackupError
import ch.offgrid.android.domain.BackupException
import ch.offgrid.android.ui.back
import ch.offgrid.android.ui.components.Footer
import ch.offgrid.android.ui.components.OgButton
import ch.offgrid.android.ui.components.OgCard
import ch.offgrid.android.ui.components.OgIcon
import ch.offgrid.android.ui.components.OgIconView
import ch.offgrid.android.ui.components.OgNote
import ch.offgrid.android.ui.components.OgTextField
import ch.offgrid.android.ui.components.OgTopBar
import ch.offgrid.android.ui.components.Page
import ch.offgrid.android.ui.LocalApp
import ch.offgrid.android.ui.theme.Og
import ch.offgrid.android.ui.theme.OgType
import ch.offgrid.android.ui.theme.grotesk
import ch.offgrid.android.ui.theme.mono
import java.io.ByteArrayOutputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The cap is 20 × 1024 × 1024 = 20,971,520 bytes. The import reads one byte more than this, so a
 * file of exactly the cap can be told apart from a larger one.
 */
private const val MAX_BACKUP_BYTES = 20 * 1024 * 1024

@Composable
fun ImportScreen(nav: NavHostController) {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These values use rememberSaveable, so the chosen file, the password and the shown error
    // survive recreation of the screen. working uses plain remember and starts again as false.
    var uri by rememberSaveable { mutableStateOf<Uri?>(null) }
    var fileName by rememberSaveable { mutableStateOf<String?>(null) }
    var password by rememberSaveable { mutableStateOf("") }
    var errorCode by rememberSaveable { mutableStateOf<BackupError?>(null) }
    var working by remember { mutableStateOf(false) }

    // A cancelled picker delivers null and is ignored, so any earlier selection stays.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { picked ->
        if (picked != null) {
            uri = picked
            errorCode = null
            // Uses the provider's display name. It falls back to the Uri's last path segment when
            // the query gives no cursor, no row or a null name.
            fileName = context.contentResolver.query(picked, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
                ?: picked.lastPathSegment
        }
    }

    Page {
        OgTopBar(title = "Daten importieren", onBack = { nav.back() }, backLabel = "Zurück zu den Einstellungen")
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Text(
                "Wähle die Export-Datei von deinem alten Handy und gib das Passwort ein.",
                Modifier.padding(start = 24.dp, end = 24.dp, top = 8.dp),
                style = OgType.body2,
            )
            // The whole row is the pick button. Its text changes to the file name once a file is
            // chosen.
            Row(
                Modifier.padding(start = 16.dp, end = 16.dp, top = 22.dp).fillMaxWidth()
                    .heightIn(min = 72.dp).clip(RoundedCornerShape(Og.rCard)).background(Og.surface)
                    .border(1.dp, Og.border, RoundedCornerShape(Og.rCard))
                    .clickable(role = Role.Button) { picker.launch(arrayOf("*/*")) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)).background(Og.accentSoft),
                    contentAlignment = Alignment.Center,
                ) { OgIconView(OgIcon.File, Og.accent, size = 20.dp) }
                if (fileName == null) Text(
                    "Datei wählen",
                    style = TextStyle(color = Og.text, fontSize = 16.sp, fontWeight = FontWeight(600), fontFamily = grotesk),
                ) else Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(
                        fileName!!,
                        style = TextStyle(color = Og.text, fontSize = 14.sp, fontFamily = mono),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text("Andere Datei wählen", style = OgType.help)
                }
            }
            Spacer(Modifier.height(14.dp))
            OgCard(padded = true) {
                // Any edit to the password clears the previous error, so a stale message never
                // sits under new input.
                OgTextField(
                    "Passwort der Export-Datei",
                    password,
                    { password = it; errorCode = null },
                    password = true,
                    error = errorCode?.text(),
                    imeAction = ImeAction.Done,
                )
            }
            OgNote("Der Import ersetzt alle Kontakte und Nachrichten auf diesem Handy.")
        }
        Footer(0.dp) {
            // Enabled only with a file, a non-empty password and no import already running.
            // Setting working before launching blocks a second tap.
            OgButton(
                if (working) "Wird importiert …" else "Importieren",
                enabled = uri != null && password.isNotEmpty() && !working,
                onClick = {
                    val source = uri ?: return@OgButton
                    working = true
                    errorCode = null
                    scope.launch {
                        try {
                            // A null from openInputStream, or a null result from the read block,
                            // ends in BackupException(INVALID_FILE).
                            val backup = withContext(Dispatchers.IO) {
                                context.contentResolver.openInputStream(source)
                                    ?.use { backupText(it.readNBytesCompat(MAX_BACKUP_BYTES + 1), MAX_BACKUP_BYTES) }
                            } ?: throw BackupException(BackupError.INVALID_FILE)
                            // NonCancellable keeps the import running if the screen's scope is
                            // cancelled partway. A replace-everything import is therefore not cut
                            // off midway.
                            withContext(NonCancellable) { app.backup.import(backup, password) }
                            // popUpTo(0) clears the back stack, so Back from contacts cannot
                            // return to this screen.
                            nav.navigate("kontakte") { popUpTo(0) }
                        } catch (error: Exception) {
                            // Exceptions that importError cannot map (it returns null) are
                            // rethrown rather than shown. The finally block still resets working.
                            errorCode = importError(error) ?: throw error
                        } finally {
                            working = false
                        }
                    }
                },
            )
        }
    }
}

// Reads at most [limit] bytes from the stream.
private fun InputStream.readNBytesCompat(limit: Int): ByteArray {
    // The loop never asks for more than the bytes left below limit, so the result is at most limit
    // bytes. For example, with limit 10 and a 50-byte stream, the first read requests min(8192,
    // 10) = 10 and the loop ends. A stream that reaches end-of-file first returns everything it
    // had.
    val output = ByteArrayOutputStream()
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (output.size() < limit) {
        val read = read(chunk, 0, minOf(chunk.size, limit - output.size()))
        // A negative count is end-of-stream. A zero count cannot arise, because each request asks
        // for at least one byte while output is below limit.
        if (read < 0) break
        output.write(chunk, 0, read)
    }
    return output.toByteArray()
}
