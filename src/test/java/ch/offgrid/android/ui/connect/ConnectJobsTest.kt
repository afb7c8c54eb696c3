/*
 * Drives MainActivity under Robolectric through the Compose test rule. Each test first seeds the
 * shared app container (link kind, settings, database rows, antenna connection) and only then
 * builds the activity, so the first screen already reflects that state. Screens are operated by
 * their visible German text. Results are checked both on screen and in the container: settings
 * values, antenna state and the reply of an antenna call. Checks that depend on background work
 * poll with waitForText or compose.waitUntil instead of asserting at once.
 */
package ch.offgrid.android.ui.connect

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.domain.AntennaPhase
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.services.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2-5 from MainActivity: connect, demo menu, name, contacts. */
@RunWith(RobolectricTestRunner::class)
class ConnectJobsTest {
    /**
     * An empty compose rule launches no activity of its own; it attaches to the one each test
     * builds with Robolectric.buildActivity, so every test must build and set up MainActivity
     * before it touches any node.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<OffGridApp>()
    /**
     * A getter, so each use reads the application's container at that moment rather than a value
     * captured when the test class was created.
     */
    private val app get() = application.container

    /**
     * Succeeds as soon as any node contains the text as a substring. onAllNodes is used so that
     * several matches do not fail the way a single-node lookup would. A miss throws after ms
     * milliseconds, 20 s by default.
     */
    private fun waitForText(text: String, ms: Long = 20_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Needs exactly one node whose whole text equals the argument; zero or several matches make
     * the click fail.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Clicks a button of the demo menu, whose sheet scrolls. */
    private fun menuClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Writes the link kind and the onboarded flag before any activity exists. With the flag set,
     * the app opens on the contact list; the name test leaves it out and lands on "SCHRITT 1 VON
     * 2" instead.
     */
    private fun onboarded(kind: LinkKind) = runBlocking {
        app.setLinkKind(kind)
        app.settings.put("onboarded", "true")
    }

    @Test
    fun connectShowsNotFoundOnUsbRetriesAndGoesBackWhenOnboarded() {
        onboarded(LinkKind.USB)
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitForText("Noch keine Kontakte")
            // Combining the click action with the substring "Antenne" picks the tappable antenna
            // entry over any other text containing that word.
            compose.onNode(hasClickAction() and hasText("Antenne", substring = true)).performClick()
            // The USB stand-in finds no device; a reconnecting user sees no onboarding step.
            waitForText("Keine Antenne gefunden. Steck sie per USB-C ein.")
            compose.onNodeWithText("SCHRITT 1 VON 2").assertDoesNotExist()
            // While no antenna is found, "Weiter" stays disabled.
            compose.onNodeWithText("Weiter").assertIsNotEnabled()
            // The link kind is switched before "Erneut suchen", so the next search runs on the
            // simulated link.
            app.setLinkKind(LinkKind.SIMULATED)
            click("Erneut suchen")
            // Readiness is read from the antenna state itself; the screen is then awaited
            // separately for its line containing "FW ".
            compose.waitUntil(20_000) { app.antenna.state.value.ready }
            waitForText("FW ")
            compose.onNodeWithText("Keine Antenne gefunden", substring = true).assertDoesNotExist()
            // "Erneut suchen" on a ready antenna drops the link and searches again (connect()
            // alone does nothing while ready).
            val phases = mutableListOf<AntennaPhase>()
            // The collector records every phase the state publishes. It must start before the
            // second click, or the SEARCHING phase could pass unrecorded. It runs in the app's
            // scope, so it is cancelled by hand once the wait ends.
            val seen = app.scope.launch { app.antenna.state.collect { phases += it.phase } }
            click("Erneut suchen")
            // Both conditions are needed: SEARCHING proves that a new search ran, and ready proves
            // that it finished.
            compose.waitUntil(20_000) { AntennaPhase.SEARCHING in phases && app.antenna.state.value.ready }
            seen.cancel()
            // "Weiter" of an onboarded user goes back to the contacts.
            compose.onNodeWithText("Weiter").assertIsEnabled().performClick()
            waitForText("Noch keine Kontakte")
        }
    }

    @Test
    fun demoMenuOfTheContactsRunsEachAction() {
        onboarded(LinkKind.SIMULATED)
        // The antenna is connected and ready before the activity starts, so the menu actions run
        // against a ready simulated link.
        app.antenna.connect()
        app.antenna.state.await { it.ready }
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // Long-pressing the "OffGrid" title opens the sheet. The test opens it again after
            // each plug action, before the next menu click.
            fun menu() {
                compose.onNodeWithText("OffGrid").performTouchInput { longClick() }
                waitForText("Testmenü")
            }
            waitForText("Noch keine Kontakte")
            menu()
            menuClick("Demo-Kontakte anlegen")
            // Seeding the demo contacts gets a 30 s limit instead of the default 20 s.
            waitForText("Demo-Kontakte: fertig", 30_000)
            menuClick("Demo-Gruppe anlegen")
            waitForText("Demo-Gruppe: fertig")
            menuClick("Peer-Code in Zwischenablage")
            waitForText("Code kopiert")
            val clip = application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The copied peer code must be non-empty text in the first clip item; !! fails the
            // test if no clip was set.
            assertTrue(clip.primaryClip!!.getItemAt(0).text.isNotEmpty())
            menuClick("Alle ausser Reichweite")
            waitForText("Ausser Reichweite: fertig")
            menuClick("Alle in Reichweite")
            waitForText("In Reichweite: fertig")
            // Unplugging drops the link; plugging in connects again.
            menuClick("Antenne ausstecken")
            // Unplugging and plugging are checked on the antenna state, not on screen text.
            app.antenna.state.await { !it.ready }
            menu()
            menuClick("Antenne einstecken")
            app.antenna.state.await { it.ready }
            menu()
            menuClick("Auf USB-Antenne wechseln")
            // The first test shows that USB finds no device here, so the wait expects both the new
            // link kind and a non-null antenna error.
            compose.waitUntil(10_000) { app.linkKind.value == LinkKind.USB && app.antenna.state.value.error != null }
            // The choice is saved asynchronously.
            compose.waitUntil(10_000) { runBlocking { app.settings.get("link_kind") } == "USB" }
            // The seeded contacts and group are listed.
            waitForText("Anna Meier")
            waitForText("Gipfeltour")
        }
    }

    @Test
    fun nameRefusesABlankNameClampsALongOneAndIsStoredAndSent() {
        // Only the link kind is set and the onboarded flag stays unset, so onboarding starts at
        // its first step.
        runBlocking { app.setLinkKind(LinkKind.SIMULATED) }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            waitForText("SCHRITT 1 VON 2")
            // "Weiter" is pressed only after the antenna is ready, because the first test shows it
            // stays disabled without one.
            compose.waitUntil(20_000) { app.antenna.state.value.ready }
            click("Weiter")
            waitForText("Wie heisst du?")
            val field = compose.onNode(hasSetTextAction())
            // Three spaces count as blank: the error appears and "Los gehts" stays disabled.
            field.performTextInput("   ")
            waitForText("Der Name muss 1 bis 24 Byte lang sein")
            compose.onNodeWithText("Los gehts").assertIsNotEnabled()
            // 26 bytes: the field keeps the first 24 (ü and ë count twice).
            field.performTextClearance()
            field.performTextInput("Zoë Müller-Würzenberger")
            // Cutting 26 bytes down to 24 removes the last two one-byte characters, the trailing
            // "er" of the surname.
            field.assert(hasText("Zoë Müller-Würzenberg"))
            click("Los gehts")
            // API 33+: the notification permission is asked; a refusal still goes on.
            compose.waitUntil(10_000) { shadowOf(activity.get()).lastRequestedPermission != null }
            val request = shadowOf(activity.get()).lastRequestedPermission
            // Exactly one permission is requested, the notification one.
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            // The deprecated callback is called directly with PERMISSION_DENIED to play the user's
            // refusal; the suppression only silences the warning.
            @Suppress("DEPRECATION")
            activity.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            waitForText("Noch keine Kontakte")
            // The clamped name must reach three places: the display_name setting, the onboarded
            // flag beside it, and the name the antenna returns for "id.get", which shows it was
            // sent to the device.
            runBlocking {
                assertEquals("Zoë Müller-Würzenberg", app.settings.get("display_name"))
                assertEquals("true", app.settings.get("onboarded"))
                assertEquals("Zoë Müller-Würzenberg", app.antenna.call("id.get")["name"]!!.jsonPrimitive.content)
            }
        }
    }

    @Test
    fun contactRowsShowPreviewUnreadAndSignalAndTheRepairNoticeCloses() {
        // A single timestamp is used for every seeded row, so "now" and "now - 60_000" order the
        // messages exactly.
        val now = System.currentTimeMillis()
        // The app is onboarded on USB, which finds no device in these tests; the rows shown are
        // the ones seeded below.
        onboarded(LinkKind.USB)
        runBlocking {
            // A repair_notice value of "2" is what makes the notice read "Die Antenne kennt 2
            // Kontakte nicht mehr".
            app.settings.put("repair_notice", "2")
            // Builds a contact whose node id, key and fingerprint derive from its number. A
            // lastRssi of -70, seen just now, is what the test expects to show as "Signal sehr
            // gut".
            fun contact(id: Int, name: String, state: String) = ContactEntity(
                deviceId = "D1", deviceContactId = id, displayName = name, nodeId = "N$id", publicKey = "pk$id",
                fingerprint = "fp$id", state = state, createdAt = now, lastRssi = -70, lastSeenAt = now,
            )
            // insert returns the new row id, which is used as contactId for Anna's messages.
            val anna = app.db.contacts().insert(contact(1, "Anna Meier", "active"))
            app.db.contacts().insert(contact(2, "Luca Rossi", "pending"))
            // Two incoming messages one minute apart: the row is expected to show the newer "Bis
            // morgen" as its preview and "2" as its unread count.
            app.db.messages().insert(MessageEntity(contactId = anna, direction = "in", kind = "text", text = "Bist du da?", status = 3, sentAt = now - 60_000))
            app.db.messages().insert(MessageEntity(contactId = anna, direction = "in", kind = "text", text = "Bis morgen", status = 3, sentAt = now))
            val group = app.db.groups().insert(GroupEntity(deviceId = "D1", deviceGroupId = 1, name = "Gipfeltour", createdAt = now))
            // An outgoing group message, expected in the group row as "Du: Passt".
            app.db.messages().insert(MessageEntity(groupId = group, direction = "out", kind = "text", text = "Passt", status = 2, sentAt = now))
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            waitForText("Anna Meier")
            compose.onNodeWithText("Bis morgen").assertExists()
            compose.onNodeWithText("2").assertExists()
            compose.onNode(hasContentDescription("Signal sehr gut")).assertExists()
            // The repair notice closes with "OK" and its setting is gone.
            compose.onNodeWithText("Die Antenne kennt 2 Kontakte nicht mehr", substring = true).assertExists()
            compose.onNodeWithText("OK").performClick()
            // The notice's "Neu koppeln" text vanishing shows that the notice closed; the setting
            // is checked only after that.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Neu koppeln")).fetchSemanticsNodes().isEmpty() }
            assertNull(runBlocking { app.settings.get("repair_notice") })
            // Further rows: the group's own last message, the contact still waiting for its key.
            val list = compose.onNode(hasScrollToNodeAction())
            list.performScrollToNode(hasText("Du: Passt"))
            list.performScrollToNode(hasText("Schlüssel ausstehend"))
            // "Hilfe" opens its page, and back leads to the contacts.
            click("Hilfe")
            waitForText("Ausser Reichweite bleiben Nachrichten")
            // The back arrow is found by its content description because it carries no text.
            compose.onNodeWithContentDescription("Zurück zu den Kontakten").performClick()
            waitForText("Anna Meier")
            // A group row opens the group chat.
            list.performScrollToNode(hasText("Gipfeltour"))
            compose.onNodeWithText("Gipfeltour").performClick()
            // The "Mitglieder" content description is the marker the test uses for the open group
            // chat.
            compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Mitglieder")).fetchSemanticsNodes().isNotEmpty() }
            // Leaves the chat through the back dispatcher; nothing is checked afterwards.
            activity.get().onBackPressedDispatcher.onBackPressed()
        }
    }
}
