package ch.offgrid.android.domain.messaging

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.UnreadCount
import ch.offgrid.android.domain.AntennaReset
import ch.offgrid.android.domain.AntennaState
import ch.offgrid.android.domain.ConversationBuilder
import ch.offgrid.android.domain.DeviceMessage
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.domain.OutboxReconciler
import ch.offgrid.android.domain.PendingSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the messaging jobs rest on: splitting, outbox reconciliation, unread counting. */
class MessagingRulesTest {

    @Test
    fun textIsSplitAtTheByteLimitWithoutBreakingWordsOrCharacters() {
        val limits = AntennaState(maxTextBytes = 20, maxTextInputBytes = 20)
        assertEquals(listOf("x".repeat(20)), MessageLimits.split(" ${"x".repeat(20)} ", limits))
        assertEquals(emptyList<String>(), MessageLimits.split("   ", limits))

        val words = "Wir sind bei der Hütte und kommen in etwa zwanzig Minuten."
        val parts = MessageLimits.split(words, limits)
        assertTrue(parts.size > 1 && parts.all { MessageLimits.utf8Bytes(it) <= 20 })
        // Cut at spaces: nothing is lost and no word is split.
        assertEquals(words, parts.joinToString(" "))

        // No space to cut at: a hard cut that keeps two-byte characters whole.
        assertEquals(listOf("ä".repeat(10), "ä".repeat(5)), MessageLimits.split("ä".repeat(15), limits))
    }

    private fun out(ref: Int?, session: String?, ctr: Int? = null, status: Int = 2) = MessageEntity(
        id = (ref ?: 0).toLong(), contactId = 1, direction = "out", kind = "text", text = "t",
        status = status, msgRef = ref, refSession = session, ctr = ctr, sentAt = 1,
    )

    @Test
    fun outboxIsReconciledWithTheAntennasPendingAndRecentMessages() {
        val snapshot = PendingSnapshot(
            pending = listOf(DeviceMessage(1, "sent"), DeviceMessage(4, "queued", ctr = 9)),
            recent = listOf(DeviceMessage(2, "delivered"), DeviceMessage(5, "delivered")),
        )
        val open = listOf(
            out(1, "DEV/old", status = 1),  // still pending: advanced and stamped with the session
            out(2, "DEV/old"),              // finished while the phone was away
            out(3, "DEV/old"),              // unknown to the antenna
            out(6, "OTHER/x"),              // another antenna's message
            out(4, null, ctr = 9),          // no session: pending only on an equal counter
            out(5, null),                   // no session: recent entries do not count
        )
        val byId = OutboxReconciler.reconcile(open, "DEV", snapshot, "DEV/new").associateBy { it.id }

        assertEquals(setOf(1L, 2L, 3L, 4L, 5L), byId.keys)
        with(byId.getValue(1)) { assertEquals(2, status); assertEquals("DEV/new", refSession) }
        with(byId.getValue(2)) { assertEquals(3, status); assertTrue(deliveredOffline); assertEquals(null, msgRef) }
        with(byId.getValue(3)) { assertEquals(4, status); assertEquals(OutboxReconciler.REASON_LOST, failReason) }
        with(byId.getValue(4)) { assertEquals(2, status); assertEquals("DEV/new", refSession) }
        assertEquals(OutboxReconciler.REASON_LOST, byId.getValue(5).failReason)

        // An antenna reset that keeps no session releases rows without a session too.
        val released = AntennaReset.effects(emptyList(), listOf(out(7, null)), emptyList(), "DEV").messages
        assertEquals(listOf(OutboxReconciler.REASON_LOST), released.map { it.failReason })
    }

    private fun contact(id: Long, state: String = "active", createdAt: Long = 0) = ContactEntity(
        id = id, deviceId = "DEV", deviceContactId = id.toInt(), displayName = "c$id", nodeId = "",
        publicKey = "k$id", fingerprint = "", state = state, createdAt = createdAt,
    )

    private fun msg(contactId: Long?, groupId: Long?, at: Long) = MessageEntity(
        contactId = contactId, groupId = groupId, direction = "in", kind = "text", status = 3, sentAt = at,
    )

    @Test
    fun conversationsCountUnreadPerThreadAndSortByActivity() {
        val items = ConversationBuilder.build(
            contacts = listOf(contact(1, createdAt = 5), contact(2, state = "unpaired", createdAt = 900), contact(3, createdAt = 50)),
            groups = listOf(GroupEntity(id = 7, deviceId = "DEV", deviceGroupId = 1, name = "Tour", createdAt = 10)),
            groupMembers = listOf(GroupMemberEntity(7, 1), GroupMemberEntity(7, 2)),
            // Newest first, as observeLatest returns them.
            messages = listOf(msg(1, 7, 300), msg(1, null, 200), msg(3, null, 100)),
            // Group messages count per (sender, group) row; all rows of a group add up.
            unreads = listOf(UnreadCount(1, null, 2), UnreadCount(1, 7, 1), UnreadCount(3, 7, 4)),
        )
        assertEquals(listOf("Tour", "c1", "c3", "c2"), items.map { it.group?.name ?: it.contact!!.displayName })
        assertEquals(listOf(5, 2, 0, 0), items.map { it.unread })
        assertEquals(3, items.first().memberCount)
        assertEquals(200L, items[1].last?.sentAt)
    }
}
