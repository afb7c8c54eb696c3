/*
 * Tests three plain helpers behind the backup screens. passwordErrors reports the length and match
 * errors only for fields flagged as shown. backupText turns a picked file's bytes into text, or
 * null, under a byte limit. importError maps an import failure to a BackupError, or to null.
 */
package ch.offgrid.android.ui.settings

import ch.offgrid.android.domain.BackupError
import ch.offgrid.android.domain.BackupException
import ch.offgrid.android.ui.screens.backupText
import ch.offgrid.android.ui.screens.importError
import ch.offgrid.android.ui.screens.passwordErrors
import java.io.IOException
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The export form's password rules and the import's file and error handling. */
class BackupFormsTest {
    @Test
    fun passwordErrorsShowOnlyForShownFields() {
        // With both flags false, even a short and mismatching pair gives no error, so untouched
        // fields stay quiet.
        assertTrue(passwordErrors("kurz", "anders", showPassword = false, showRepeat = false).none)
        val shown = passwordErrors("kurz", "anders", showPassword = true, showRepeat = true)
        assertEquals("Mindestens 8 Zeichen.", shown.password)
        assertEquals("Die Passwörter stimmen nicht überein.", shown.repeat)
        assertTrue(passwordErrors("geheim123", "geheim123", showPassword = true, showRepeat = true).none)
    }

    @Test
    fun backupTextRefusesEmptyBlankAndOversizedFiles() {
        assertNull(backupText(ByteArray(0), 10))
        assertNull(backupText(" \n".toByteArray(), 10))
        // Eleven bytes against a limit of 10 are refused, while exactly 10 bytes on the next line
        // pass, so the limit is inclusive.
        assertNull(backupText(ByteArray(11) { 'a'.code.toByte() }, 10))
        assertEquals("aaaaaaaaaa", backupText(ByteArray(10) { 'a'.code.toByte() }, 10))
    }

    @Test
    fun importErrorsMapToTheirCodesAndOthersAreNotShown() {
        assertEquals(BackupError.WRONG_PASSWORD, importError(AEADBadTagException()))
        assertEquals(BackupError.INVALID_FILE, importError(BackupException(BackupError.INVALID_FILE)))
        assertEquals(BackupError.INVALID_FILE, importError(IOException()))
        // An exception of no listed kind yields null, so it is not shown as a backup error.
        assertNull(importError(IllegalStateException()))
    }
}
