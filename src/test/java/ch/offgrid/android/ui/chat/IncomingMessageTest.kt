/*
 * Checks what happens when a text arrives while the contact list is shown. Notification permission
 * is granted and vibration is on. A text from the paired peer must post exactly one notification
 * on the "messages" channel and vibrate for 120 ms. The notification's content intent, handed to
 * the running activity, must open Anna's chat. The notifier must then report that conversation as
 * visible, and the notification must be cancelled. Robolectric's shadows of NotificationManager,
 * Vibrator and PendingIntent supply each check.
 */
package ch.offgrid.android.ui.chat

import android.Manifest
import android.app.NotificationManager
import android.os.Vibrator
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.OffGridApp
import ch.offgrid.android.domain.Conversation
import ch.offgrid.android.link.LinkKind
import ch.offgrid.android.services.await
import ch.offgrid.android.services.pairPeer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 10: a message received on the contact list posts a notification whose tap opens the chat. */
@RunWith(RobolectricTestRunner::class)
class IncomingMessageTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<OffGridApp>()
    private val app get() = context.container
    /**
     * A getter, so each access looks up the system service and its shadow again.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun waitForText(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aTextReceivedOnTheContactListNotifiesVibratesAndItsTapOpensTheChat() {
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        runBlocking {
            app.setLinkKind(LinkKind.SIMULATED)
            app.settings.put("onboarded", "true")
            // vibrate is "true", so the 120 ms vibration checked below is expected.
            app.settings.put("vibrate", "true")
        }
        app.antenna.connect()
        app.antenna.state.await { it.ready }
        val anna = pairPeer(app, "Anna Meier")
        val slot = runBlocking { app.db.contacts().byId(anna)!!.deviceContactId }
        Robolectric.buildActivity(MainActivity::class.java).setup().use { activity ->
            waitForText("Anna Meier")
            app.simDevice.peerSays(slot, "Bin oben beim Gipfelkreuz.")
            compose.waitUntil(20_000) { notifications.allNotifications.isNotEmpty() }
            // single() fails if the one text posted more than one notification.
            val posted = notifications.allNotifications.single()
            assertEquals("messages", posted.channelId)
            // milliseconds is the duration of the last vibration the shadow recorded.
            compose.waitUntil(20_000) { shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds == 120L }

            // The tap's intent reaches the running activity and opens the chat, which cancels it.
            activity.newIntent(shadowOf(posted.contentIntent).savedIntent)
            waitForText("Nachricht an Anna Meier")
            waitForText("Bin oben beim Gipfelkreuz.")
            // Once her chat is open, notifier.visible must equal the direct conversation with
            // Anna.
            assertEquals(Conversation.Direct(anna), app.notifier.visible)
            compose.waitUntil(10_000) { notifications.allNotifications.isEmpty() }
        }
    }
}
