package ch.offgrid.android.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.link.LinkKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each route of AppNavHost, opened from the start the way a user gets there. */
@RunWith(RobolectricTestRunner::class)
class RoutesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val application = ApplicationProvider.getApplicationContext<OffGridApp>()
    private val app get() = application.container

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun firstStartGoesFromConnectOverNameToContacts() {
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            // verbinden: no USB antenna here; the demo menu (long press on the antenna) switches
            // to the simulated one.
            waitForText("Antenne anschliessen")
            // The "no device" note scrolls the page to its end: back to the top first.
            compose.onRoot().performTouchInput { swipeDown() }
            compose.waitForIdle()
            compose.onRoot().performTouchInput { longClick(Offset(centerX, 150.dp.toPx())) }
            compose.onNodeWithText("Auf simulierte Antenne wechseln").performClick()
            compose.waitUntil(10_000) { app.antenna.state.value.ready }
            compose.onNodeWithText("Weiter").performClick()
            // name: an empty name cannot be saved, a valid one leads to the contacts.
            waitForText("Wie heisst du?")
            compose.onNode(hasSetTextAction()).performTextInput("Bergfex")
            compose.onNodeWithText("Los gehts").performClick()
            // kontakte
            waitForText("Noch keine Kontakte")
            assertEquals("Bergfex", runBlocking { app.settings.get("display_name") })
            // "Hilfe" has no screen of its own and must not crash.
            compose.onNodeWithText("Hilfe").performClick()
            compose.waitForIdle()
        }
    }

    @Test
    fun eachRouteOpensFromTheContacts() {
        val now = System.currentTimeMillis()
        val (contactId, groupId) = runBlocking {
            app.setLinkKind(LinkKind.SIMULATED)
            app.settings.put("onboarded", "true")
            val contact = app.db.contacts().insert(
                ContactEntity(
                    deviceId = "D1", deviceContactId = 1, displayName = "Anna Meier", nodeId = "A1B2",
                    publicKey = "pk", fingerprint = "fp", state = "active", createdAt = now,
                ),
            )
            app.db.messages().insert(MessageEntity(contactId = contact, direction = "in", kind = "text", text = "Hallo", status = 3, sentAt = now))
            app.db.messages().insert(MessageEntity(contactId = contact, direction = "in", kind = "geo", lat = 47.05, lon = 8.31, accuracyM = 8, status = 3, sentAt = now))
            contact to app.db.groups().insert(GroupEntity(deviceId = "D1", deviceGroupId = 1, name = "Gipfeltour", createdAt = now))
        }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            fun back() = activity.get().onBackPressedDispatcher.onBackPressed()
            // kontakte is the start of an onboarded user.
            waitForText("Anna Meier")
            // verbinden through the antenna status line.
            compose.onNodeWithText("USB-C-Antenne verbinden").performClick()
            waitForText("Antenne anschliessen")
            back()
            // chat through a notification's link (offgrid://chat/<id>), then its location message.
            activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("offgrid://chat/$contactId")))
            waitForText("Hallo")
            // The composer sends into the chat.
            compose.onNode(hasSetTextAction()).performTextInput("Bis gleich")
            compose.onNodeWithContentDescription("Senden").performClick()
            // The bubble shows the text and the field is empty again.
            compose.waitUntil(10_000) { compose.onAllNodes(hasText("Bis gleich") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(hasSetTextAction()).assert(!hasText("Bis gleich"))
            compose.onNodeWithText("Anzeigen").performClick()
            compose.waitForIdle()
            back()
            back()
            waitForText("Anna Meier")
            // Routes of the screens still outside the build open once they join it:
            // einstellungen (+ export, import, erweitert), kontakte/neu, kontakte/neu/fertig,
            // gruppe/neu, gruppe/{groupId} (offgrid://gruppe/$groupId), gruppe/{groupId}/mitglieder.
            assertEquals(true, groupId > 0)
        }
    }
}
