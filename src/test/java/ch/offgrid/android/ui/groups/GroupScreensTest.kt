package ch.offgrid.android.ui.groups

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.services.await
import ch.offgrid.android.services.pairPeer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Job 9: groups from the contact list, on the simulated antenna with paired virtual peers. */
@RunWith(RobolectricTestRunner::class)
class GroupScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every use reads the current application's container.
     */
    private val app get() = ApplicationProvider.getApplicationContext<OffGridApp>().container

    private fun waitForText(text: String, ms: Long = 20_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /** An onboarded user on the ready simulated antenna with one paired contact per name. */
    private fun pairedContacts(vararg names: String): List<Long> {
        runBlocking {
            app.setLinkKind(LinkKind.SIMULATED)
            app.settings.put("onboarded", "true")
        }
        app.antenna.connect()
        app.antenna.state.await { it.ready }
        return names.map { pairPeer(app, it) }
    }

    /**
     * newIntent is sent after setup, so the already running activity receives the VIEW intent.
     * Without a URI, the activity stays on the contact list.
     */
    private fun start(uri: String? = null, body: (ActivityController<MainActivity>) -> Unit) =
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            if (uri != null) it.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            body(it)
        }

    /**
     * Turns a database contact id into the antenna's contact number, which the simDevice calls
     * take; !! fails the test for an unknown id.
     */
    private fun deviceContactId(id: Long) = runBlocking { app.db.contacts().byId(id)!!.deviceContactId }

    @Test
    fun newGroupNeedsAValidNameAndOpensItsChat() {
        val (anna, luca) = pairedContacts("Anna Meier", "Luca Rossi")
        start {
            waitForText("Anna Meier")
            compose.onNodeWithContentDescription("Gruppe erstellen").performClick()
            waitForText("Gruppenname")
            compose.onNodeWithText("Anna Meier").performClick()
            compose.onNodeWithText("Luca Rossi").performClick()
            // The two selected contacts are shown against a limit of 8.
            compose.onNodeWithText("Mitglieder · 2 von 8").assertExists()
            val create = compose.onNode(hasText("Gruppe erstellen") and hasClickAction())
            // A blank name is refused with its message; a long one is cut at 24 bytes.
            val field = compose.onNode(hasSetTextAction())
            field.performTextInput("   ")
            waitForText("Der Gruppenname muss 1 bis 24 Byte lang sein")
            create.assertIsNotEnabled()
            field.performTextClearance()
            // Worked: "Gipfeltour Säntis Alpstein" is 27 bytes, since ä takes two. Keeping 24
            // bytes leaves "Gipfeltour Säntis Alpst", the title checked after creation.
            field.performTextInput("Gipfeltour Säntis Alpstein")
            // Without the antenna the group cannot be created, and the screen says so.
            app.antenna.disconnect()
            create.assertIsEnabled().performClick()
            waitForText("Antenne nicht verbunden.")
            // The antenna is reconnected and ready before the second click, which then succeeds.
            app.antenna.connect()
            app.antenna.state.await { it.ready }
            create.performClick()
            // Three members result from two chosen contacts; the database check below holds only
            // those two contacts.
            waitForText("Gruppe · 3 Mitglieder")
            compose.onNodeWithText("Gipfeltour Säntis Alpst").assertExists()
            val group = runBlocking { app.db.groups().observeAll().first().single() }
            // Member rows are compared as a set of contact ids, so their order does not matter.
            assertEquals(setOf(anna, luca), runBlocking { app.db.groups().membersOf(group.id) }.map { it.contactId }.toSet())
        }
    }

    @Test
    fun groupChatSendsReceivesAndShowsKeyAndLinkState() {
        val (anna, luca) = pairedContacts("Anna Meier", "Luca Rossi")
        // Luca is out of range: his key stays pending, and is lost when the antenna restarts.
        app.simDevice.setPeerInRange(deviceContactId(luca), false)
        // createGroup returns a Result, and getOrThrow fails the test if creation failed.
        val groupId = runBlocking { app.messaging.createGroup("Gipfeltour", listOf(anna, luca)).getOrThrow() }
        start("offgrid://gruppe/$groupId") {
            waitForText("Der Gruppenschlüssel wird noch an Mitglieder gesendet.")
            // Waits on the members flow until Anna's key is delivered, so the power cycle below
            // affects only Luca's pending key.
            app.messaging.members.await { ms -> ms.any { m -> m.contactId == anna && m.keyState == "delivered" } }
            app.simDevice.powerCycle()
            waitForText("Schlüssel fehlt")
            // The antenna must be ready again before the members view is opened.
            app.antenna.state.await { s -> s.ready }
            // useUnmergedTree finds the text inside a node whose children are merged for
            // accessibility.
            compose.onNodeWithText("Mitglieder", useUnmergedTree = true).performClick()
            waitForText("Schlüssel fehlgeschlagen")
            // Luca is put back in range before "Erneut senden", so the resend can reach him.
            app.simDevice.setPeerInRange(deviceContactId(luca), true)
            compose.onNodeWithText("Erneut senden").performClick()
            // Two delivered rows, one for Anna and one for Luca, mark a complete resend.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Schlüssel zugestellt", substring = true).fetchSemanticsNodes().size == 2 }
            // Back closes the members view and returns to the chat.
            it.get().onBackPressedDispatcher.onBackPressed()

            // Send, and receive with the sender's name; the chat marks it read.
            compose.onNode(hasSetTextAction()).performTextInput("Treffpunkt 7 Uhr")
            compose.onNodeWithContentDescription("Senden").performClick()
            waitForText("Treffpunkt 7 Uhr")
            val group = runBlocking { app.db.groups().byId(groupId)!! }
            // The message is injected as member number 1 under the antenna's own group id; the
            // chat must then show Anna Meier as its sender.
            app.simDevice.memberSays(group.deviceGroupId, 1, "Bin dabei")
            waitForText("Bin dabei")
            compose.onNodeWithText("Anna Meier").assertExists()
            // The unread list becoming empty shows that viewing the chat marked the message read.
            compose.waitUntil(10_000) { runBlocking { app.db.messages().observeUnread().first() }.isEmpty() }
            // The details sheet of a message.
            compose.onNodeWithText("Bin dabei").performTouchInput { longClick() }
            waitForText("Details")
            // Without the antenna the chat says so.
            app.antenna.disconnect()
            waitForText("Antenne getrennt")
        }
    }

    @Test
    fun ownerRemovesAndAddsMembersAndDeletesTheGroup() {
        val (anna, luca) = pairedContacts("Anna Meier", "Luca Rossi")
        val groupId = runBlocking { app.messaging.createGroup("Gipfeltour", listOf(anna, luca)).getOrThrow() }
        start("offgrid://gruppe/$groupId") {
            waitForText("Gruppe · 3 Mitglieder")
            compose.onNodeWithContentDescription("Mitglieder").performClick()
            waitForText("Mitglieder · 3")
            // Members are listed by member number: Luca's row is the second.
            compose.onAllNodesWithText("Entfernen")[1].performClick()
            // After the removal, the add view opens with nothing selected.
            waitForText("Hinzufügen · 0 von 7")
            compose.onNodeWithText("Luca Rossi").performClick()
            compose.onNodeWithText("Hinzufügen").performClick()
            waitForText("Mitglieder · 3")
            // After Luca is added again, the database holds two member rows.
            assertEquals(2, runBlocking { app.db.groups().membersOf(groupId) }.size)
            compose.onNodeWithText("Gruppe löschen").performScrollTo().performClick()
            // "Löschen" confirms the dialog. The group row must then disappear from the database
            // and the app return to the contact list.
            compose.onNodeWithText("Löschen").performClick()
            compose.waitUntil(10_000) { runBlocking { app.db.groups().byId(groupId) } == null }
            waitForText("Anna Meier")
        }
    }

    @Test
    fun memberWhoIsNotOwnerChecksTheAntennaStatus() {
        val (anna) = pairedContacts("Anna Meier")
        // Anna invites this node into her group.
        app.simDevice.peerInvites(deviceContactId(anna), "Hüttenteam")
        // Waits until the invite lands in the database and takes its single group.
        val groupId = app.db.groups().observeAll().await { it.isNotEmpty() }.single().id
        start("offgrid://gruppe/$groupId") {
            waitForText("Hüttenteam")
            compose.onNodeWithContentDescription("Mitglieder").performClick()
            compose.onNodeWithText("Antennenstatus prüfen").performClick()
            // waitForIdle lets the status check settle. The checks that follow expect no error
            // text and no "Hinzufügen" control for a member who is not the owner.
            compose.waitForIdle()
            compose.onNodeWithText("Der Antennenstatus war nicht lesbar.").assertDoesNotExist()
            compose.onNodeWithText("Hinzufügen", substring = true).assertDoesNotExist()
        }
    }
}
