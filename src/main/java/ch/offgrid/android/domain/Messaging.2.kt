package ch.offgrid.android.domain

import ch.offgrid.android.analytics.AnalyticsEvent
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Messaging(
    private val db: OffGridDatabase,
    private val antenna: AntennaManager,
    private val scope: CoroutineScope,
    private val settings: Settings,
    private val onIncoming: (MessageEntity) -> Unit = {},
    private val track: (AnalyticsEvent) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) : AntennaListener {

    companion object {
        const val UNPAIRED = "unpaired"
        const val NO_GROUP = 0
        const val NO_SLOT = 0
    }

    private var currentDevice: String? = null

    // Volatile because flushQueue may read the session from any coroutine thread.
    @Volatile
    private var currentSession: String? = null

    private val sendMutex = Mutex()
    private val refMutex = Mutex()
    private val contactMutex = Mutex()

    val conversations: Flow<List<ConversationItem>> = combine(
        db.contacts().observeAll(),     // contacts
        db.groups().observeAll(),       // groups
        db.groups().observeMembers(),   // memberships
        db.messages().observeLatest(),  // latest message per thread
        db.messages().observeUnread(),  // unread messages
    ) { contacts, groups, membersList, latest, unread ->
        val members = membersList.groupBy { it.groupId }
        val latestByContact = latest.associateBy { it.contactId }
        val latestByGroup = latest.associateBy { it.groupId }
        val unreadByContact = unread.groupingBy { it.contactId }.eachCount()
        val unreadByGroup = unread.groupingBy { it.groupId }.eachCount()

        val out = ArrayList<ConversationItem>(contacts.size + groups.size)
        for (c in contacts) {
            out.add(
                ConversationItem(
                    isGroup = false,
                    id = c.id,
                    name = c.name,
                    phoneLabel = c.phoneLabel,
                    contactThreadId = c.deviceId,
                    lastText = latestByContact[c.id]?.text,
                    lastAt = latestByContact[c.id]?.at,
                    unread = unreadByContact[c.id] ?: 0,
                    memberCount = 0,
                    activeMemberCount = 0,
                ),
            )
        }
        for (g in groups) {
            // A group with no memberships shows zero members and zero active members.
            val mem = members[g.id].orEmpty()
            val msg = latestByGroup[g.id]
            out.add(
                ConversationItem(
                    isGroup = true,
                    id = g.id,
                    name = g.name,
                    phoneLabel = null,
                    contactThreadId = null,
                    lastText = msg?.text,
                    lastAt = msg?.at,
                    unread = unreadByGroup[g.id] ?: 0,
                    memberCount = mem.size,
                    activeMemberCount = mem.count { it.active },
                ),
            )
        }
        // Threads with no message sort as time 0, so they sink to the bottom. The sort is stable,
        // so ties keep contacts ahead of groups.
        out.sortedByDescending { it.lastAt ?: 0L }
    }

    /** Every group membership, observed live. */
    val members: Flow<List<GroupMemberEntity>> = db.groups().observeMembers()

    /** Every known contact, observed live. */
    val contacts: Flow<List<ContactEntity>> = db.contacts().observeAll()

    /** Live count of every stored message. */
    val messageCount: Flow<Int> = db.messages().observeCount()

    fun contact(id: Long): Flow<ContactEntity?> = db.contacts().observe(id)

    fun group(id: Long): Flow<GroupEntity?> = db.groups().observe(id)

    fun messages(contactId: Long): Flow<List<MessageEntity>> =
        db.messages().observeForContact(contactId)

    /** The live thread of a group chat. */
    fun groupMessages(groupId: Long): Flow<List<MessageEntity>> =
        db.messages().observeForGroup(groupId)

    /** A single message, observed live. */
    fun message(id: Long): Flow<MessageEntity?> = db.messages().observe(id)

    /** Sends a text, split to fit the link; each chunk is queued as its own message. */
    fun sendText(contactId: Long, text: String) {
        val chunks = MessageLimits.split(text, antenna.state.value)
        enqueue(chunks.map { chunk ->
            MessageEntity(
                contactId = contactId,
                direction = "out",
                kind = "text",
                text = chunk,
                tries = 0,
                at = now(),
            )
        })
    }

    /** Sends a text to a group chat, split to the link's raw per-chunk budget. */
    fun sendGroupText(groupId: Long, text: String) {
        // When the link reports no group limits, 83 bytes per chunk is used.
        val maxTextBytes = antenna.state.value.groups?.maxTextBytes ?: 83
        val chunks = MessageLimits.splitRaw(text, maxTextBytes)
        enqueue(chunks.map { chunk ->
            MessageEntity(
                groupId = groupId,
                direction = "out",
                kind = "text",
                text = chunk,
                tries = 0,
                at = now(),
            )
        })
    }

    /** Shares a position fix with a contact as one message, recording the
     *  fix's age in seconds (clamped to 0..2550). */
    fun sendLocation(contactId: Long, fix: GeoFix) {
        enqueue(
            listOf(
                MessageEntity(
                    contactId = contactId,
                    direction = "out",
                    kind = "geo",
                    latitude = fix.latitude,
                    longitude = fix.longitude,
                    accuracyM = fix.accuracyM,
                    fixAgeMin = ((now() - fix.at) / 1000).toInt().coerceIn(0, 2550),
                    tries = 0,
                    at = now(),
                ),
            ),
        )
    }

    /** Sends again: the message is re-queued like a pending one. */
    fun retry(messageId: Long) {
        scope.launch {
            // If the message was deleted in the meantime, the retry does nothing.
            val message = db.messages().byId(messageId) ?: return@launch
            // Clear the delivery state so the message goes out afresh.
            db.messages().update(
                message.copy(
                    tries = 0,
                    sentAt = null,
                    acceptedBy = null,
                    expire = null,
                    hop = null,
                    relayedBy = null,
                    relayedAt = null,
                    deliveredAt = null,
                    readAt = null,
                    failedAt = null,
                    failReason = null,
                ),
            )
            // The flush runs after the reset is written, so the cleared message is picked up as
            // pending.
            flushQueue()
        }
    }

    /** Marks a contact's chat as read. */
    fun markRead(contactId: Long) = scope.launch {
        db.messages().markContactRead(contactId, now())
    }

    fun markGroupRead(groupId: Long) = scope.launch {
        db.messages().markGroupRead(groupId, now())
    }

    /** Queues messages and kicks delivery; without a ready link they stay
     *  queued until the queue is flushed again. */
    private fun enqueue(messages: List<MessageEntity>) {
        // An empty split sends no analytics event and starts no flush.
        if (messages.isEmpty()) return
        // One event is tracked per send call, however many chunks it produced.
        track(AnalyticsEvent.MessageSent)
        scope.launch {
            // Every chunk is stored before the flush, so a flush sees the whole batch in its
            // queued order.
            for (message in messages) db.messages().insert(message)
            flushQueue()
        }
    }

    /** Hands pending syncs and then the local queue to the antenna, in order,
     *  stopping at the first message it does not take. */
    suspend fun flushQueue() {
        // The mutex keeps concurrent flushes from handing the same queued message to the antenna
        // twice or out of order. Without a ready link or a current session nothing is sent, and
        // the queue stays for a later flush.
        sendMutex.withLock {
            if (!antenna.state.value.ready) return
            val session = currentSession ?: return
            // Pending syncs go out first. If any is refused, local messages wait so they never
            // overtake it.
            if (!handOverSyncs(session)) return
            for (message in db.messages().localQueue()) {
                // Stopping at the first refusal keeps later messages behind the one that could not
                // go out.
                if (!handOver(message, session)) break
            }
        }
    }

}
