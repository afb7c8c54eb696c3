/*
 * Posts one system notification per conversation for incoming messages and skips the conversation
 * the UI reports as open through visible. Construction registers a high-importance channel.
 * onIncoming resolves the conversation, checks visibility and permission, and looks up contact and
 * group names in the database. It then builds a notification with a content-free public version
 * and a tap intent to MainActivity, and posts it under the conversation's notification id. A newer
 * message in the same conversation therefore replaces the older notification, and cancel removes
 * it by that same id.
 */
package ch.offgrid.android.domain

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import ch.offgrid.android.MainActivity
import ch.offgrid.android.R
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase

import kotlinx.coroutines.flow.first

/**
 * Postet Systembenachrichtigungen für eingehende Nachrichten, außer in der gerade offenen
 * Konversation (sonst doppelt: Banner + sichtbare Zeile).
 *
 * Die offene Konversation wird über [visible] gemeldet.
 *
 * [onIncoming] fragt vor jedem Post nach [canPost].
 */
class MessageNotifier(
    private val context: Context,
    private val db: OffGridDatabase,
) {
    /** Konversation, die gerade offen ist. Null heisst: keine. */
    @Volatile
    var visible: Conversation? = null

    private val manager = NotificationManagerCompat.from(context)

    /**
     * The channel is created on every construction; Android keeps the settings of an existing
     * channel that the user has changed, so creating it again does not reset them.
     */
    init {
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.messages_channel_name), NotificationManager.IMPORTANCE_HIGH).apply {
                // Ohne Vibration
                enableVibration(false)
                // Neutralen Text vor der Sperre zeigen, den Inhalt verbergen
                lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
            },
        )
    }

    /**
     * Both the app-level notification switch and, on newer systems, the runtime permission must
     * allow posting.
     */
    fun canPost(): Boolean = manager.areNotificationsEnabled() && hasPermission()

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    private fun hasPermission(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    suspend fun onIncoming(m: MessageEntity) {
        // Messages for which Conversation.of returns null are dropped without a notification.
        val conversation = Conversation.of(m) ?: return
        if (conversation == visible || !canPost()) return

        val contactName = m.contactId?.let { db.contacts().byId(it)?.displayName }
        // first() takes a single current value from the group flow and suspends until the flow
        // emits.
        val groupName = m.groupId?.let { db.groups().observe(it).first()?.name }

        val title = NotificationText.title(contactName, groupName)

        // Using the notification id as the request code gives each conversation its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes it when a later message arrives.
        val open = PendingIntent.getActivity(
            context,
            conversation.notificationId,
            Intent(context, MainActivity::class.java).setAction(Intent.ACTION_VIEW).setData(Uri.parse(conversation.uri)),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setWhen shows the message's send time, and auto-cancel removes the notification once it
        // is tapped.
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(NotificationText.text(m))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setColor(ACCENT)
            // Der Inhalt bleibt vor der Sperre verborgen
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(
                NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(context.getString(R.string.messages_public_title))
                    .build(),
            )
            .setWhen(m.sentAt)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()

        // The permission is checked again right before notify because the suspending lookups above
        // leave time for it to be revoked.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // The same id per conversation makes a newer message replace the visible notification.
        manager.notify(conversation.notificationId, notification)
    }

    fun cancel(conversation: Conversation) {
        manager.cancel(conversation.notificationId)
    }

    private companion object {
        /**
         * The same id is used by the channel registration and by both builders.
         */
        const val CHANNEL = "messages"

        // Akzentfarbe der Benachrichtigung
        const val ACCENT = 0xFF9DB4FF.toInt()
    }
}
