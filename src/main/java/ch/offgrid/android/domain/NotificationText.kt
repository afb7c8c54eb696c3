/*
 * Builds notification title and body: a group name beats a contact name, geo messages show
 * "Standort", and group bodies gain a sender prefix.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity

/** Platform-free notification copy. */
object NotificationText {
    fun title(contactName: String?, groupName: String?): String = groupName ?: contactName ?: "OffGrid"
    fun text(m: MessageEntity): String? {
        val body = if (m.kind == "geo") "Standort" else m.text
        return if (m.groupId != null && m.senderName != null) "${m.senderName}: $body" else body
    }
}
