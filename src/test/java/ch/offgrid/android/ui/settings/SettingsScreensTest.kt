/*
 * Drives MainActivity under Robolectric through the settings, factory reset, export and import,
 * and advanced screens, against the app container on the simulated antenna link. The onboarded
 * rule seeds the settings and picks the link before the compose rule starts the activity, and it
 * tears the container down after the activity. Each test first calls openSettings, optionally
 * pairing a peer, then acts on the UI through the text, field and tap helpers. Results are checked
 * in the settings store, the database, the antenna's state or the intents recorded by the shadow
 * activity, and waitFor polls those that arrive later.
 */
package ch.offgrid.android.ui.settings

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.AppContainer
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.link.str
import ch.offgrid.android.services.pairPeer
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Jobs 11–13 from the contact list's settings button, on the simulated antenna. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app: AppContainer get() = ApplicationProvider.getApplicationContext<OffGridApp>().container

    /** An onboarded user on the simulated antenna; the container is closed after the activity. */
    @get:Rule(order = 0)
    val onboarded = object : ExternalResource() {
        override fun before() {
            runBlocking {
                app.settings.put("onboarded", "true")
                app.settings.put("display_name", "Anna")
            }
            app.setLinkKind(LinkKind.SIMULATED)
        }

        override fun after() {
            app.scope.cancel()
            app.db.close()
        }
    }

    /**
     * Order 1 nests the activity inside the onboarded rule: the activity starts after the seeding
     * and is finished before the container is torn down.
     */
    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls on the compose clock for up to 30 seconds; waitUntil fails the test with a timeout if
     * the condition never holds.
     */
    private fun waitFor(test: () -> Boolean) = compose.waitUntil(30_000, test)

    private fun setting(key: String) = runBlocking { app.settings.get(key) }

    private fun text(value: String) = compose.onNodeWithText(value)

    /**
     * A node must accept text and carry the label as its text or its content description, so
     * labelled fields are found either way.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and (hasText(label) or hasContentDescription(label)))

    /**
     * Scrolling first reaches entries below the visible part of a scrolling screen, and waiting
     * for idle lets the next check see the click's effect.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick().also { compose.waitForIdle() }

    /**
     * Pairing waits for a ready antenna, and the factory reset entry appearing proves that
     * settings is open. The result is what pairPeer returned, or null when no peer is given.
     */
    private fun openSettings(pairWith: String? = null): Long? {
        waitFor { app.antenna.state.value.ready }
        val contact = pairWith?.let { pairPeer(app, it) }
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        waitFor { shown(hasText("Antenne auf Werkseinstellungen zurücksetzen")) }
        return contact
    }

    /**
     * Unlike an assertion, this does not throw when nothing matches, so it can be polled inside
     * waitFor.
     */
    private fun shown(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun settingsRenameSwitchesAndAdvancedLink() {
        openSettings()
        // A blank name is refused when the field is left.
        field("Name").performTextReplacement(" ")
        // The IME action counts as leaving the field, which is when the blank name is checked.
        field("Name").performImeAction()
        text("Ungültiger Name").assertExists()
        field("Name").performTextReplacement("Berta")

        text("Vibration bei Nachricht").tap()
        text("Im Hintergrund empfangen").tap()
        waitFor { setting("vibrate") == "true" && setting("bg_receive") == "false" }

        text("Benachrichtigungen").tap()
        // Robolectric keeps the last permission request, which must include POST_NOTIFICATIONS
        // after the notifications entry is tapped.
        val asked = shadowOf(compose.activity).lastRequestedPermission
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked.requestedPermissions)

        // The lab antenna always shows the advanced entry.
        text("Erweitert / Lab").assertExists()

        // Leaving the screen saves the name and sends it to the antenna.
        compose.onNodeWithContentDescription("Zurück zu den Kontakten").performClick()
        waitFor { setting("display_name") == "Berta" }
        // The name is read back from the antenna with an id.get call, so it must reach both the
        // store and the antenna.
        assertEquals("Berta", runBlocking { app.antenna.call("id.get").str("name") })
    }

    @Test
    fun factoryResetInTwoStepsUnpairsContactsThenDeleteAll() {
        openSettings(pairWith = "Bruno")
        text("Antenne auf Werkseinstellungen zurücksetzen").tap()
        // Two confirmations are needed: the first dialog's button leads to a second question
        // before anything is reset.
        text("Zurücksetzen").performClick()
        text("Wirklich zurücksetzen?").assertExists()
        text("Ja, zurücksetzen").performClick()
        waitFor { shown(hasText("Die Antenne wurde zurückgesetzt", substring = true)) }
        // single() also asserts that the paired contact is the only one; the reset keeps it but
        // marks it unpaired and sets repair_notice to 1.
        val contact = runBlocking { app.db.contacts().all().single() }
        assertEquals("unpaired", contact.state)
        assertEquals("1", setting("repair_notice"))

        text("Alle Daten löschen").tap()
        text("Löschen").performClick()
        waitFor { shown(hasContentDescription("Einstellungen")) }
        assertTrue(runBlocking { app.db.contacts().all().isEmpty() })
    }

    @Test
    fun exportSharesTheFileAndImportReplacesAllData() {
        openSettings(pairWith = "Bruno")
        text("Daten exportieren").tap()
        field("Passwort").performTextReplacement("geheim123")
        field("Passwort wiederholen").performTextReplacement("geheim124")
        text("Datei erstellen und teilen").performClick()
        text("Die Passwörter stimmen nicht überein.").assertExists()
        field("Passwort wiederholen").performTextReplacement("geheim123")
        text("Datei erstellen und teilen").performClick()

        val shadow = shadowOf(compose.activity)
        waitFor { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        // The share runs through a chooser whose EXTRA_INTENT is the ACTION_SEND, carrying the
        // file's content URI under the app's file provider authority.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("ch.offgrid.android.files", shared.authority)
        // single() also asserts that exactly one export file sits in the cache's exports folder.
        val file = File(compose.activity.cacheDir, "exports").listFiles()!!.single()
        assertTrue(file.name.endsWith(".ogx"))

        // Wipe, then import the backup: once with a wrong password.
        runBlocking { app.db.maintenance().clearAll() }
        text("Daten importieren").tap()
        text("Datei wählen").tap()
        // The picker is started for a result; receiveResult returns the export file as if the user
        // had picked it.
        val picker = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        shadow.receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        compose.waitForIdle()
        text(file.name).assertExists()
        field("Passwort der Export-Datei").performTextReplacement("falsch123")
        text("Importieren").performClick()
        // A wrong password leaves the screen open with this error, so the second attempt follows
        // on the same form.
        waitFor { shown(hasText("Falsches Passwort oder beschädigte Datei.")) }
        field("Passwort der Export-Datei").performTextReplacement("geheim123")
        text("Importieren").performClick()
        // Back on the contact list with the backup's contact.
        waitFor { shown(hasContentDescription("Einstellungen")) }
        // After the wipe, Bruno can only come from the imported backup.
        assertEquals(listOf("Bruno"), runBlocking { app.db.contacts().all().map { it.displayName } })
    }

    @Test
    fun advancedMeshCodecIgnoreListAndStats() {
        val bruno = openSettings(pairWith = "Bruno")!!
        // The sent message gives the packet counters a non-zero value to check at the end.
        app.messaging.sendText(bruno, "Hallo")
        text("Erweitert / Lab").tap()
        val state = app.antenna.state
        text("Version").assertExists()
        text("Sync-Word").assertExists()

        val hops = state.value.mesh!!.hopDefault!!
        compose.onNodeWithContentDescription("Hop-Limit verringern").tap()
        // Each change is awaited in the antenna's state, since it shows up there only later.
        waitFor { state.value.mesh?.hopDefault == hops - 1 }
        val relay = state.value.mesh!!.relayEnabled!!
        text("Weiterleiten").tap()
        waitFor { state.value.mesh?.relayEnabled == !relay }

        text("OGZ1").tap()
        waitFor { state.value.textCodec == "ogz1" }

        val own = state.value.nodeId!!
        fun add(node: String) {
            field("NodeID hinzufügen").performScrollTo().performTextReplacement(node)
            text("Hinzufügen").tap()
        }
        add("XYZ")
        text("Eine NodeID hat genau 4 Hex-Ziffern (0–9, A–F).").assertExists()
        add(own)
        text("Das ist die NodeID dieser Antenne.").assertExists()
        add("3f2a")
        // The list holds the ID in upper case, so the later 3F2A counts as a duplicate.
        waitFor { state.value.lab?.ignoreNodes == listOf("3F2A") }
        add("3F2A")
        text("Diese NodeID ist schon auf der Liste.").assertExists()
        compose.onNodeWithContentDescription("3F2A von der Ignorierliste entfernen").tap()
        waitFor { state.value.lab?.ignoreNodes?.isEmpty() == true }
        val full = (1..8).map { "000$it" }
        // Eight IDs, 0001 to 0008, are written straight to the antenna to fill the list without
        // eight form entries.
        runBlocking { app.antenna.setLab(buildJsonObject { putJsonArray("ignore_nodes") { full.forEach { add(JsonPrimitive(it)) } } }) }
        add("3F2A")
        text("Die Liste ist voll (8 NodeIDs).").assertExists()

        // The counters are read, then read and cleared.
        waitFor { text("Aktualisieren").tap(); shown(hasText("Gesendete Pakete") and !hasText("0")) }
        // Here Zurücksetzen clears the counters; after a refresh they read 0.
        text("Zurücksetzen").tap()
        text("Aktualisieren").tap()
        waitFor { shown(hasText("Gesendete Pakete") and hasText("0")) }
    }
}
