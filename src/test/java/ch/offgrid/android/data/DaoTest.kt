/*
 * Exercises the Room DAOs on an in-memory OffGridDatabase: contact order and lookups, per-thread
 * unread counts and read marks, the local queue and msgRef lookups, and the group-member key-sync
 * queries. Each test instance builds its own database and closes it after the test. Main-thread
 * queries are allowed, so DAO calls can run straight from the test thread. The contact and msg
 * helpers fill only the columns the assertions look at.
 */
package ch.offgrid.android.data

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), OffGridDatabase::class.java)
        .allowMainThreadQueries().build()
    private val messages = db.messages()

    @After fun close() = db.close()

    /**
     * The slot is stored as deviceContactId and also names nodeId and publicKey, so slot 1 gives
     * n1 and pk1. That is why byPublicKey("pk1") finds Anna.
     */
    private fun contact(name: String, slot: Int, device: String = "dev") = ContactEntity(
        deviceId = device, deviceContactId = slot, displayName = name, nodeId = "n$slot",
        publicKey = "pk$slot", fingerprint = "", state = "active", createdAt = 0,
    )

    /**
     * Every row gets sentAt 1, so time alone never orders these messages.
     */
    private fun msg(dir: String, status: Int, contactId: Long? = null, groupId: Long? = null, readAt: Long? = null) =
        MessageEntity(contactId = contactId, groupId = groupId, direction = dir, kind = "text", status = status, sentAt = 1, readAt = readAt)

    @Test fun contactsSortByNameAndResolveBySlotAndKey() = runBlocking {
        db.contacts().insert(contact("Zora", 2))
        val anna = db.contacts().insert(contact("Anna", 1))
        db.contacts().insert(contact("Other device", 1, device = "dev2"))
        // Sorting is by display name only, across devices: the dev2 contact falls between Anna and
        // Zora.
        assertEquals(listOf("Anna", "Other device", "Zora"), db.contacts().observeAll().first().map { it.displayName })
        // Slot 1 exists on both dev and dev2. bySlot matches on both values and returns only the
        // dev row.
        assertEquals(anna, db.contacts().bySlot("dev", 1)?.id)
        assertEquals(anna, db.contacts().byPublicKey("pk1")?.id)
    }

    @Test fun unreadCountsPerThreadAndMarkRead() = runBlocking {
        val c = db.contacts().insert(contact("Anna", 1))
        val g = db.groups().insert(GroupEntity(deviceId = "dev", deviceGroupId = 1, name = "G", createdAt = 0))
        messages.insert(msg("in", 3, contactId = c))
        messages.insert(msg("in", 3, contactId = c))
        messages.insert(msg("in", 3, contactId = c, readAt = 5))
        messages.insert(msg("out", 2, contactId = c))
        messages.insert(msg("in", 3, contactId = c, groupId = g))
        // Only incoming rows without readAt count, so the read row and the outgoing row drop out.
        // The row that has both contactId and groupId counts under the pair (c, g), which gives 2
        // for the direct thread and 1 for the group.
        assertEquals(
            setOf(UnreadCount(c, null, 2), UnreadCount(c, g, 1)),
            messages.observeUnread().first().toSet(),
        )
        // markContactRead clears only the direct thread. The same contact's group row stays unread
        // until markGroupRead.
        messages.markContactRead(c, 99)
        assertEquals(listOf(UnreadCount(c, g, 1)), messages.observeUnread().first())
        messages.markGroupRead(g, 99)
        assertEquals(emptyList<UnreadCount>(), messages.observeUnread().first())
        // The time passed to the mark calls, 99, is what lands in readAt.
        assertEquals(99L, messages.all().first().readAt)
    }

    @Test fun pendingAndOpenMessagesAndRefLookups() = runBlocking {
        val q1 = messages.insert(msg("out", MessageStatus.LOCAL_QUEUED, contactId = 1))
        messages.insert(msg("out", MessageStatus.DELIVERED, contactId = 1))
        val q2 = messages.insert(msg("out", MessageStatus.LOCAL_QUEUED, groupId = 1))
        val open = messages.insert(msg("out", MessageStatus.SENT, contactId = 1).copy(msgRef = 7, refSession = "dev/s"))
        messages.insert(msg("out", MessageStatus.SENT, groupId = 1).copy(msgRef = 7, refSession = "dev/s"))
        messages.insert(msg("out", MessageStatus.FAILED, contactId = 1).copy(msgRef = 7))
        // localQueue returns queued rows of both direct and group threads, in the order they were
        // inserted.
        assertEquals(listOf(q1, q2), messages.localQueue().map { it.id })
        // Of the three rows with ref 7, only the direct SENT row is open. The group SENT row and
        // the FAILED row are left out.
        assertEquals(listOf(open), messages.openOutgoing().map { it.id })
        // Two rows carry ref 7 and session dev/s, one direct and one group. byMsgRef yields the
        // direct one, and the same ref under another session yields null.
        assertEquals(open, messages.byMsgRef(7, "dev/s")?.id)
        assertNull(messages.byMsgRef(7, "dev/other"))
        // Both the SENT row and the FAILED row have contact 1 and ref 7. ownByRef is expected to
        // return the SENT one.
        assertEquals(open, messages.ownByRef(1, 7)?.id)
        messages.setReaction(open, "👍")
        assertEquals("👍", messages.byId(open)?.peerReaction)
        // All rows share sentAt 1. The fourth inserted row (id 4) at index 2 fits a newest-first
        // order whose ties fall to descending id: 6, 5, 4.
        assertEquals(open, messages.observeLatest().first()[2].id)
    }

    @Test fun openSyncsAreThePendingRefsOfTheDevicesGroups() = runBlocking {
        val groups = db.groups()
        val mine = groups.insert(GroupEntity(deviceId = "dev", deviceGroupId = 1, name = "A", createdAt = 0))
        val other = groups.insert(GroupEntity(deviceId = "dev2", deviceGroupId = 1, name = "B", createdAt = 0))
        // This is the only member that is PENDING in a group whose deviceId is dev. The dev2
        // member is PENDING too, but belongs to another device's group.
        val pending = GroupMemberEntity(mine, 1, keyState = KeyState.PENDING, syncRef = 4, syncSession = "dev/s")
        groups.putMembers(
            listOf(
                pending,
                GroupMemberEntity(mine, 2, keyState = KeyState.QUEUED),
                GroupMemberEntity(mine, 3, keyState = KeyState.DELIVERED),
                GroupMemberEntity(other, 1, keyState = KeyState.PENDING, syncRef = 5, syncSession = "dev2/s"),
            ),
        )
        assertEquals(listOf(pending), groups.openSyncs("dev"))
        assertEquals(pending, groups.bySyncRef(4, "dev/s"))
        // queuedSyncs is not filtered by device and finds only the QUEUED member, number 2.
        assertEquals(listOf(2), groups.queuedSyncs().map { it.member })
        // replaceMembers drops all three old members of the group and leaves only member 9.
        groups.replaceMembers(mine, listOf(GroupMemberEntity(mine, 9)))
        assertEquals(listOf(9), groups.membersOf(mine).map { it.member })
    }
}
