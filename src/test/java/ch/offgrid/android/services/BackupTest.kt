/*
 * Checks a backup round trip on one ready simulated container. A display name, a paired peer and
 * one sent text are exported under a password, then the database and the name are wiped. An import
 * with the wrong password must be refused and restore nothing. The right password must bring back
 * contacts, messages and settings. tearDown's close cancels the container's scope and closes its
 * database.
 */
package ch.offgrid.android.services

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.domain.BackupError
import ch.offgrid.android.domain.BackupException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Export to the .ogx text and import it again, as the export and import screens call BackupService. */
@RunWith(RobolectricTestRunner::class)
class BackupTest {
    private val app = readyContainer()

    @After fun tearDown() = close(app)

    @Test
    fun exportThenImportWithTheRightAndAWrongPassword() = runBlocking {
        app.settings.put("display_name", "Bergfex")
        val anna = pairPeer(app, "Anna Meier")
        app.messaging.sendText(anna, "Bin bei der Hütte.")
        app.messaging.messages(anna).await { it.isNotEmpty() }
        // Contacts are kept as id and name pairs, so the comparison after the import also checks
        // that the ids come back unchanged.
        val contacts = app.db.contacts().all().map { it.id to it.displayName }
        val deviceId = app.antenna.state.value.deviceId!!

        // The export runs only after the sent text is in the thread, so the backup has to carry
        // it.
        val text = app.backup.export("correct horse")
        app.db.maintenance().clearAll()
        app.settings.remove("display_name")

        try {
            app.backup.import(text, "wrong horse")
            fail("a wrong password must be refused")
        } catch (e: BackupException) {
            assertEquals(BackupError.WRONG_PASSWORD, e.error)
        }
        // A refused import must leave the wiped database empty, not partly restored.
        assertTrue(app.db.contacts().all().isEmpty())

        app.backup.import(text, "correct horse")
        assertEquals(contacts, app.db.contacts().all().map { it.id to it.displayName })
        assertTrue(app.db.messages().all().any { it.text == "Bin bei der Hütte." })
        assertEquals("Bergfex", app.settings.get("display_name"))
        // The test never writes onboarded, transfer_device or transfer_token. After the import
        // they must hold "true", the antenna's device id and that device's token in b64.
        assertEquals("true", app.settings.get("onboarded"))
        assertEquals(deviceId, app.settings.get("transfer_device"))
        assertEquals(OgCrypto.b64(app.antenna.tokenFor(deviceId)), app.settings.get("transfer_token"))
        // The import reconnects the antenna.
        app.antenna.state.await { it.ready }
        // Unit makes the runBlocking block return Unit, so the test method has the void signature
        // JUnit requires.
        Unit
    }
}
