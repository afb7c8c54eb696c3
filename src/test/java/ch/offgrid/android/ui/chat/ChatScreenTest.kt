/*
 * Runs the chat screen end to end on the simulated antenna. chatWithAnna sets up an onboarded
 * user, pairs the virtual peer Anna, starts MainActivity and opens her chat from the contact list.
 * It then hands the body her contact id and her device slot. The tests act through the UI and
 * check the database through thread, while simDevice drives the peer's side: range, power cycles
 * and incoming texts. Every wait has a timeout, so a missing screen or state fails the test
 * instead of hanging.
 */
package ch.offgrid.android.ui.chat

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.services.await
import ch.offgrid.android.services.pairPeer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Job 7: the chat with a paired virtual peer on the simulated antenna, opened from the contacts.
 * Native graphics give real text layout, which a tap on a link in a bubble is hit-tested against.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<OffGridApp>()
    /**
     * A getter, so each use reads the application's container anew.
     */
    private val app get() = context.container

    private fun waitForText(text: String, ms: Long = 20_000) =
        compose.waitUntil(ms) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Blocks until the contact's message list passes test, for up to 20 seconds, and returns that
     * list.
     */
    private fun thread(id: Long, test: (List<MessageEntity>) -> Boolean) = app.messaging.messages(id).await(test)

    /** An onboarded user with the paired peer Anna; the chat is opened by tapping her on the contact list. */
    private fun chatWithAnna(body: (Long, Int) -> Unit) {
        runBlocking {
            app.setLinkKind(LinkKind.SIMULATED)
            // With onboarded set to "true", the activity starts on the contact list, where Anna is
            // waited for below.
            app.settings.put("onboarded", "true")
        }
        app.antenna.connect()
        // pairPeer is only called once the antenna reports ready.
        app.antenna.state.await { it.ready }
        val anna = pairPeer(app, "Anna Meier")
        // deviceContactId is the slot the simulated device addresses Anna by; setPeerInRange and
        // peerSays take it.
        val slot = runBlocking { app.db.contacts().byId(anna)!!.deviceContactId }
        // use closes the activity controller when the body returns, even after a failed assertion.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            waitForText("Anna Meier")
            compose.onNodeWithText("Anna Meier").performClick()
            waitForText("Nachricht an Anna Meier")
            body(anna, slot)
        }
    }

    private fun send(text: String) {
        // performTextReplacement replaces the field's whole content, so no earlier text stays in
        // front of the new one.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        compose.onNodeWithContentDescription("Senden").performClick()
    }

    @Test
    fun textsAreSplitSentDeliveredAndAFailedOneIsRetried() = chatWithAnna { anna, slot ->
        // Nothing typed: the send button stays off.
        compose.onNodeWithContentDescription("Senden").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextInput("Hallo")
        // Five ASCII letters count as 5 in the per-message counter.
        compose.onNodeWithText("5 / 83 Zeichen pro Funkspruch").assertExists()
        compose.onNodeWithContentDescription("Senden").assertIsEnabled()

        // 120 bytes go out as two messages, both delivered; the details say so.
        val long = "Wir treffen uns um sieben beim Parkplatz und gehen dann gemeinsam ueber den Grat bis zur Huette, dort gibt es Znacht."
        // The text avoids umlauts, so each character is one byte.
        compose.onNode(hasSetTextAction()).performTextReplacement(long)
        compose.onNodeWithText("Wird als 2 Funksprüche gesendet").assertExists()
        compose.onNodeWithContentDescription("Senden").performClick()
        // Waits for exactly two rows, both at status 3.
        val parts = thread(anna) { it.size == 2 && it.all { m -> m.status == 3 } }
        // Joining the parts with one space gives back the original. So the split fell on a space
        // and dropped it.
        assertEquals(long, parts.joinToString(" ") { it.text })
        // The long press on the first part opens its details, which must say "Zugestellt".
        compose.onNodeWithText(parts[0].text).performTouchInput { longClick() }
        waitForText("Zugestellt")
        compose.onNodeWithText("Schliessen").performClick()

        // Out of range the text is retried by the antenna; a restart of the antenna loses it, so
        // it fails; back in range "Erneut senden" delivers it.
        app.simDevice.setPeerInRange(slot, false)
        send("Bist du schon oben?")
        // The power cycle waits until the new text is at status 2, so the antenna holds it when it
        // restarts.
        thread(anna) { it.last().status == 2 }
        app.simDevice.powerCycle()
        waitForText("Erneut senden")
        // Matched as a substring of the failure note.
        compose.onNodeWithText("Die Antenne kennt die Nachricht nicht mehr", substring = true).assertExists()
        app.simDevice.setPeerInRange(slot, true)
        // performScrollTo brings the button on screen before the click.
        compose.onNodeWithText("Erneut senden").performScrollTo().performClick()
        // The retry updates the failed row rather than adding one. The thread still has three
        // messages: two parts plus this one, the last now at status 3.
        thread(anna) { it.size == 3 && it.last().status == 3 }
        // Once the retried message is delivered, the button goes away.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Erneut senden")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun receivedTextsShowByDayOpenLinksTakeReactionsAndAreRead() = chatWithAnna { anna, slot ->
        runBlocking {
            // This row is dated 86,400,000 ms (one day) back, so it falls under GESTERN. The
            // peer's text arrives now, under HEUTE.
            app.db.messages().insert(
                MessageEntity(contactId = anna, direction = "in", kind = "text", text = "Bis morgen", status = 3,
                    sentAt = System.currentTimeMillis() - 86_400_000L),
            )
        }
        app.simDevice.peerSays(slot, "https://www.sac-cas.ch")
        waitForText("https://www.sac-cas.ch")
        compose.onNodeWithText("HEUTE").assertExists()
        // The list is lazy, so the earlier day's header is only composed once index 0 is scrolled
        // into view.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText("GESTERN").assertExists()
        // With the chat open, Anna's messages count as read: the single conversation's unread
        // count drops to 0.
        app.messaging.conversations.await { it.single().unread == 0 }

        // A tap on the link opens it in the browser.
        compose.onNodeWithText("https://www.sac-cas.ch").performClick()
        compose.waitForIdle()
        // Robolectric records started activities. The next one must be a VIEW of the link's URI.
        val view = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://www.sac-cas.ch"), view.data)

        // A long press opens the sheet: a reaction is sent, then taken back.
        compose.onNodeWithText("https://www.sac-cas.ch").performTouchInput { longClick() }
        waitForText("Empfangen")
        // hasClickAction picks the reaction button in the sheet rather than any other 👍 text.
        compose.onNode(hasText("👍") and hasClickAction()).performClick()
        // The reaction lands on the last row's peerReaction.
        thread(anna) { it.last().peerReaction == "👍" }
        // The sheet closes and the reaction shows under the bubble.
        compose.waitUntil(10_000) {
            // Exactly one 👍 node must remain: the sheet's button is gone and only the mark under
            // the bubble is left.
            compose.onAllNodes(hasText("Empfangen")).fetchSemanticsNodes().isEmpty() &&
                compose.onAllNodes(hasText("👍")).fetchSemanticsNodes().size == 1
        }
        compose.onNodeWithText("https://www.sac-cas.ch").performTouchInput { longClick() }
        compose.onNode(hasText("👍") and hasClickAction()).performClick()
        // A second tap on the same reaction sets peerReaction back to null.
        thread(anna) { it.last().peerReaction == null }
    }

    @Test
    fun theContactIsRenamedAndDeleted() = chatWithAnna { anna, _ ->
        compose.onNodeWithText("Bearbeiten").performClick()
        // hasText("Anna Meier") narrows the match to the name field, since the composer is also a
        // text field.
        compose.onNode(hasSetTextAction() and hasText("Anna Meier")).performTextReplacement("Anna Berg")
        compose.onNodeWithText("Speichern").performClick()
        waitForText("Anna Berg")
        // The rename is checked in the database as well as on screen.
        assertEquals("Anna Berg", runBlocking { app.db.contacts().byId(anna)!!.displayName })

        compose.onNodeWithText("Bearbeiten").performClick()
        compose.onNodeWithText("Kontakt löschen").performClick()
        // Deleting takes a confirmation: "Kontakt löschen" asks and "Löschen" confirms. Then the
        // list is empty and byId returns null.
        compose.onNodeWithText("Löschen").performClick()
        waitForText("Noch keine Kontakte")
        assertNull(runBlocking { app.db.contacts().byId(anna) })
    }
}
