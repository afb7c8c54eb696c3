/*
 * One row of observeUnread: the count of incoming unread messages for one contactId and groupId
 * pair.
 */
package ch.offgrid.android.data

data class UnreadCount(val contactId: Long?, val groupId: Long?, val n: Int)
