/*
 * Holds one chat-list row: a contact or a group, with its member count, last message and unread
 * count.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.MessageEntity

data class ConversationItem(
    val contact: ContactEntity? = null,
    val group: GroupEntity? = null,
    val memberCount: Int = 0,
    val last: MessageEntity? = null,
    val unread: Int = 0,
) {
    /**
     * Uses the last message's send time if there is one, otherwise the contact's or the group's
     * creation time, and otherwise 0.
     */
    val activity: Long get() = last?.sentAt ?: (contact?.createdAt ?: group?.createdAt ?: 0L)
}
