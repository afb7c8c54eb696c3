/*
 * Uses a ready AppContainer from the services test helpers, pairs a peer and has the simulated
 * device deliver texts. It then inspects Robolectric's shadow NotificationManager and Vibrator.
 * The first text, with vibration on and notification permission granted, must post one
 * notification on the messages channel and vibrate for 120 ms. Tapping that notification must open
 * MainActivity at the direct chat. The second text arrives while that chat is marked visible and
 * must post nothing.
 */
package ch.offgrid.android.domain.messaging

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Vibrator
import androidx.test.core.app.ApplicationProvider
import ch.offgrid.android.MainActivity
import ch.offgrid.android.domain.Conversation
import ch.offgrid.android.services.close
import ch.offgrid.android.services.pairPeer
import ch.offgrid.android.services.readyContainer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A text received while elsewhere, through AppContainer's onIncoming: vibration and notification. */
@RunWith(RobolectricTestRunner::class)
class IncomingNotificationTest {
    private val app = readyContainer()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    @After fun tearDown() = close(app)

    /**
     * Polls test every 20 ms and gives up after 20 s.
     */
    private fun until(test: () -> Boolean) = runBlocking { withTimeout(20_000) { while (!test()) delay(20) } }

    @Test
    fun aReceivedTextVibratesAndPostsANotificationThatOpensItsChat() = runBlocking<Unit> {
        // The permission is granted before any text arrives, so the notifier is allowed to post.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.settings.put("vibrate", "true")
        val anna = pairPeer(app, "Anna Meier")
        // Simulator calls address the peer by its slot on the device, not by the local contact id.
        val slot = app.db.contacts().byId(anna)!!.deviceContactId
        app.simDevice.peerSays(slot, "Bin oben beim Gipfelkreuz.")

        until { notifications.allNotifications.isNotEmpty() }
        val posted = notifications.allNotifications.single()
        assertEquals("messages", posted.channelId)
        assertEquals("Anna Meier", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Bin oben beim Gipfelkreuz.", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The intent's data string parses back to the direct conversation of Anna's local contact
        // id.
        assertEquals(Conversation.Direct(anna), Conversation.parse(tap.dataString))
        until { shadowOf(context.getSystemService(Vibrator::class.java)).milliseconds == 120L }

        // The open chat cancels its notification and gets no new one.
        app.notifier.visible = Conversation.Direct(anna)
        app.notifier.cancel(Conversation.Direct(anna))
        app.simDevice.peerSays(slot, "Es ist ziemlich windig.")
        // The test first waits until the second incoming row is stored, then allows 200 ms more
        // for the notifier before asserting that nothing was posted.
        until { runBlocking { app.db.messages().all().count { it.direction == "in" } } == 2 }
        delay(200)
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
