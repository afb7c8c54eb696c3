package ch.offgrid.android.ui.screens

import ch.offgrid.android.domain.BackupCodec
import ch.offgrid.android.domain.BackupError
import ch.offgrid.android.domain.BackupException

import java.io.IOException
import java.security.GeneralSecurityException

/** Fehlertexte je Feld; ein Fehler erscheint nur, wenn das Feld angezeigt werden soll. */
fun passwordErrors(
    password: String,
    repeat: String,
    showPassword: Boolean,
    showRepeat: Boolean,
): PasswordErrors = PasswordErrors(
    password = if (showPassword && password.length < BackupCodec.MIN_PASSWORD) "Mindestens 8 Zeichen." else null,
    repeat = if (showRepeat && password != repeat) {
        "Die Passwörter stimmen nicht überein."
    } else {
        // A mismatch stays silent while the repeat field is hidden, even if the entries differ.
        null
    },
)

/**
 * Liest die Bytes einer Sicherung als UTF-8-Text. Liefert `null`, wenn die
 * Daten leer, grösser als [limit] oder nur Leerraum sind.
 */
fun backupText(bytes: ByteArray, limit: Int): String? =
    if (bytes.isEmpty() || bytes.size > limit) {
        // Oversized input is refused before decoding, so no string is built from more than limit
        // bytes.
        null
    } else {
        // Malformed UTF-8 is replaced with U+FFFD rather than throwing.
        String(bytes, Charsets.UTF_8).takeIf { it.isNotBlank() }
    }

/** Übersetzt einen Fehler beim Import einer Sicherung in den Fehlercode; `null` für unbekannte Fehler. */
fun importError(e: Throwable): BackupError? = when (e) {
    is BackupException -> e.error
    is GeneralSecurityException -> BackupError.WRONG_PASSWORD
    is IOException, is SecurityException -> BackupError.INVALID_FILE
    else -> null
}
