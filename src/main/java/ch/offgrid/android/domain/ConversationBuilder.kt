/*
 * Combines contact, group, membership, latest-message and unread snapshots into one sorted list,
 * with one item per contact and one per group. Each item takes the first matching row from the
 * messages list as its latest.
 */
package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.UnreadCount

internal object ConversationBuilder {
    /** Pure: combine raw DAO snapshots into sorted [ConversationItem]s. */
    fun build(
        contacts: List<ContactEntity>,
        groups: List<GroupEntity>,
        groupMembers: List<GroupMemberEntity>,
        messages: List<MessageEntity>,
        unreads: List<UnreadCount>,
    ): List<ConversationItem> {
        // Only rows with a null groupId count here, so group traffic from this contact stays out
        // of its direct chat.
        val contactItems = contacts.map { c ->
            ConversationItem(
                contact = c, group = null, memberCount = 0,
                last = messages.firstOrNull { it.contactId == c.id && it.groupId == null },
                unread = unreads.firstOrNull { it.contactId == c.id && it.groupId == null }?.n ?: 0,
            )
        }
        val groupItems = groups.map { g ->
            ConversationItem(
                contact = null, group = g,
                memberCount = groupMembers.count { it.groupId == g.id } + 1,
                last = messages.firstOrNull { it.groupId == g.id },
                unread = unreads.filter { it.groupId == g.id }.sumOf { it.n },
            )
        }
        return (contactItems + groupItems).sortedWith(
            compareBy<ConversationItem> {
                // Groups and other contacts rank 0 and come first, then unpaired, then pending.
                // Each band lists the newest activity first.
                when (it.contact?.state) { "unpaired" -> 1; "pending" -> 2; else -> 0 }
            }.thenByDescending { it.activity },
        )
    }
}
