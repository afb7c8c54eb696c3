/*
 * Tests the pairing wizard opened from an empty contact list on the ready simulated antenna.
 * openWizard does the setup in order (link kind and onboarded flag, connect, wait for ready, tap
 * "Erster Kontakt") and hands the running activity to the test body. pasteCode feeds a code
 * through the clipboard, the path that works without a camera. Results are checked on screen and
 * in the contact table. The last test builds a PairingWizard directly, with a settable clock and
 * no tick flow, so code expiry is driven by hand.
 */
package ch.offgrid.android.ui.pairing

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.services.await
import ch.offgrid.android.ui.screens.PAIRING_TEST_MESSAGE
import ch.offgrid.android.ui.screens.PairRole
import ch.offgrid.android.ui.screens.PairingWizard
import ch.offgrid.android.ui.screens.WizardStep
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** Job 6: adding a contact from the contact list, on the simulated antenna with virtual peers. */
@RunWith(RobolectricTestRunner::class)
class PairingScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<OffGridApp>().container

    /**
     * Substring match with a fixed 20 s limit.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * The same wait over content descriptions, where the code's "Sekunden gültig" countdown and
     * some prompts appear.
     */
    private fun waitForDescription(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the stored contacts as they are at this moment.
     */
    private fun contacts() = runBlocking { app.db.contacts().all() }

    /** An onboarded user on the ready simulated antenna opens the wizard from the contact list. */
    private fun openWizard(body: (ActivityController<MainActivity>) -> Unit) {
        runBlocking {
            app.setLinkKind(LinkKind.SIMULATED)
            app.settings.put("onboarded", "true")
        }
        app.antenna.connect()
        app.antenna.state.await { it.ready }
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // With no contacts yet, the list offers the first one.
            waitFor("Erster Kontakt")
            compose.onNodeWithText("Erster Kontakt").performClick()
            waitFor("Ich scanne")
            body(it)
        }
    }

    /** On the scanning half, the peer's code goes in through the clipboard. */
    private fun pasteCode(code: String) {
        // The clipboard is written on the UI thread before the paste button reads it.
        compose.runOnUiThread {
            val clipboard = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
            clipboard.setPrimaryClip(ClipData.newPlainText("code", code))
        }
        compose.onNodeWithText("Code aus Zwischenablage einfügen").performClick()
        // "Code verwenden" confirms the pasted code.
        compose.onNodeWithText("Code verwenden").performClick()
    }

    @Test
    fun pairsWithASimulatedContactRenamesItAndSendsTheTestMessage() {
        openWizard {
            compose.onNodeWithText("Ich scanne").performClick()
            compose.onNodeWithText("Simulierten Kontakt scannen").performClick()
            // The peer scans back on its own; the wizard then shows the contact-added screen.
            waitFor("Schlüssel ausgetauscht")
            // The name field is picked by its description and its text action together.
            val field = compose.onNode(hasContentDescription("Anzeigename") and hasSetTextAction())
            field.performTextClearance()
            field.performTextInput("Bergkamerad")
            compose.onNodeWithText("Testnachricht senden").performClick()
            // Waits until the test message appears on screen before the database is read.
            waitFor(PAIRING_TEST_MESSAGE)
            // A single contact must exist, renamed and active.
            val contact = contacts().single()
            assertEquals("Bergkamerad", contact.displayName)
            assertEquals("active", contact.state)
            val sent = runBlocking { app.db.messages().observeForContact(contact.id).first() }
            // The test message must be stored exactly once for that contact.
            assertEquals(1, sent.count { it.text == PAIRING_TEST_MESSAGE })
        }
    }

    @Test
    fun patternThatDiffersDeletesTheContactAndPairsAgain() {
        openWizard {
            compose.onNodeWithText("Ich scanne").performClick()
            compose.onNodeWithText("Simulierten Kontakt scannen").performClick()
            waitFor("Schlüssel ausgetauscht")
            // A mismatch sends the wizard back to the role choice and removes the contact.
            compose.onNodeWithText("Muster stimmt nicht überein").performClick()
            waitFor("Ich scanne")
            assertTrue(contacts().isEmpty())
            // The second pairing is kept with "Fertig", back on the contact list.
            compose.onNodeWithText("Ich scanne").performClick()
            compose.onNodeWithText("Simulierten Kontakt scannen").performClick()
            waitFor("Schlüssel ausgetauscht")
            // The simulated peer's name is read from the database because the test does not choose
            // it.
            val name = contacts().single().displayName
            compose.onNodeWithText("Fertig").performClick()
            // The contact-added screen must close before the list is checked for the name.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Schlüssel ausgetauscht")).fetchSemanticsNodes().isEmpty() }
            waitFor(name)
            compose.onNodeWithText(name).assertExists()
        }
    }

    @Test
    fun wrongCodeIsRefusedWithItsNote() {
        openWizard {
            compose.onNodeWithText("Ich scanne").performClick()
            // There is no camera here: the scanning half says so and still takes a pasted code.
            waitFor("Der QR-Scanner ist auf diesem Handy nicht verfügbar.")
            // A string that is no pairing code: the note appears and no contact is stored.
            pasteCode("kein-offgrid-code")
            waitFor("Das ist kein OffGrid-Code.")
            assertTrue(contacts().isEmpty())
        }
    }

    @Test
    fun antennaThatIsNotConnectedHoldsThePairingUntilItIsBack() {
        openWizard {
            compose.onNodeWithText("Ich zeige meinen Code").performClick()
            // The countdown shows that a code is on screen before the antenna is dropped.
            waitForDescription("Sekunden gültig")
            app.antenna.disconnect()
            waitFor("Die Antenne ist nicht verbunden.")
            compose.onNodeWithText("Antenne verbinden").assertExists()
            // Once the antenna is back, the pairing goes on with a renewed code.
            app.antenna.connect()
            // The notice must disappear before the countdown is awaited again, so the second
            // countdown belongs to the renewed code.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Die Antenne ist nicht verbunden.")).fetchSemanticsNodes().isEmpty() }
            waitForDescription("Sekunden gültig")
        }
    }

    @Test
    fun cancelOnBackDiscardsTheUnconfirmedContact() {
        openWizard {
            compose.onNodeWithText("Ich scanne").performClick()
            // This peer never scans back, so the contact stays unconfirmed.
            pasteCode(app.simDevice.addVirtualPeer(name = "Mia", rssi = -80, scansBack = false))
            waitForDescription("Jetzt zeigst du deinen Code")
            // The contact is already stored before it is confirmed.
            assertEquals(1, contacts().size)
            // Back is pressed on the UI thread through the dispatcher, and the wizard asks before
            // leaving.
            compose.runOnUiThread { it.get().onBackPressedDispatcher.onBackPressed() }
            waitFor("Der unvollständige Kontakt Mia wird wieder entfernt.")
            // "Abbrechen" confirms the cancel, after which the stored contact is removed.
            compose.onNodeWithText("Abbrechen").performClick()
            compose.waitUntil(10_000) { contacts().isEmpty() }
        }
    }

    @Test
    fun expiredCodeEndsTheHalfAndRestarts() {
        runBlocking { app.setLinkKind(LinkKind.SIMULATED) }
        app.antenna.connect()
        app.antenna.state.await { it.ready }
        // now is a var captured by the clock lambda, so changing it moves the wizard's time.
        var now = System.currentTimeMillis()
        // The wizard gets its own scope, cancelled at the end so its coroutines stop.
        val scope = CoroutineScope(SupervisorJob())
        // emptyFlow means no ticks arrive on their own; tick() is called by hand below.
        val wizard = PairingWizard(app.pairing, app.antenna.state, scope, {}, now = { now }, ticks = emptyFlow())
        wizard.choose(PairRole.SHOW)
        val shown = wizard.ui.await { it.qr != null && it.secondsLeft != null }
        // The check allows 299 to 301 seconds around the five-minute validity.
        assertTrue(shown.secondsLeft!! in 299..301)
        // Five minutes later the code is gone, and the wizard asks for a restart.
        now += 301_000
        wizard.tick()
        val expired = wizard.ui.await { it.step == WizardStep.Expired }
        assertNull(expired.secondsLeft)
        // restart returns the wizard to its intro and clears the QR in the shared pairing state.
        wizard.restart()
        wizard.ui.await { it.step == WizardStep.Intro }
        assertNull(app.pairing.state.value.qr)
        scope.cancel()
    }
}
