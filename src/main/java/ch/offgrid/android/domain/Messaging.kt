package ch.offgrid.android.domain

import ch.offgrid.android.analytics.AnalyticsEvent
import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.Incoming
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.dbm
import ch.offgrid.android.link.double
import ch.offgrid.android.link.double_
import ch.offgrid.android.link.int
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.isNull
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** Quick-reaction emoji. */
val REACTIONS = listOf("👍", "❤️", "😂", "😮", "😢", "🙏")

/**
 * Messaging over the antenna link, mirrored into the local database.
 */
class Messaging(
    internal val db: OffGridDatabase,
    internal val antenna: AntennaManager,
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

        /** Arguments for a reach ping: a reaction aimed at ref 0 with no emoji,
         * sent with an ack request. */
        fun pingArgs(slot: Int): JsonObject = buildJsonObject {
            put("to", slot)
            put("type", "reaction")
            putJsonObject("target") {
                put("author", "peer")
                put("ref", 0)                            // ref=0 → reach ping
            }
            put("emoji", JsonNull)                       // reach ping has no emoji
            put("ack", true)
        }
    }

    private var currentDevice: String? = null

    // Volatile because flushQueue may read the session from any coroutine thread.
    @Volatile
    private var currentSession: String? = null

    private val sendMutex = Mutex()
    /**
     * Shared by every handOver on this instance, so a second hand-over waits until the first call
     * and its row update finish.
     */
    private val refMutex = Mutex()
    private val contactMutex = Mutex()

    val conversations: Flow<List<ConversationItem>> = combine(
        db.contacts().observeAll(),     // contacts
        db.groups().observeAll(),       // groups
        db.groups().observeMembers(),   // memberships
        db.messages().observeLatest(),  // latest message per thread
        db.messages().observeUnread(),  // unread messages
    ) { contacts, groups, membersList, latest, unread ->
        ConversationBuilder.build(contacts, groups, membersList, latest, unread)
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
                status = MessageStatus.LOCAL_QUEUED,
                sentAt = now(),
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
                status = MessageStatus.LOCAL_QUEUED,
                sentAt = now(),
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
                    lat = fix.latitude,
                    lon = fix.longitude,
                    accuracyM = fix.accuracyM,
                    ageS = ((now() - fix.at) / 1000).toInt().coerceIn(0, 2550),
                    status = MessageStatus.LOCAL_QUEUED,
                    sentAt = now(),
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
                    status = MessageStatus.LOCAL_QUEUED,
                    retry = null,
                    hops = null,
                    readAt = null,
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


    /** Hand one message to the antenna. Returns false when it stays pending for a later retry,
     *  true when it was queued or failed for good. */
    private suspend fun handOver(m: MessageEntity, session: String): Boolean {
        val args = argsFor(m)
        if (args == null) {               // cannot reach the recipient at all — never hand over
            // Ends the message before any link traffic; failReason tells a missing group from a
            // missing contact.
            db.messages().update(m.copy(status = MessageStatus.FAILED, failReason = if (m.groupId != null) "no_group" else "no_contact"))
            return true                   // terminal — continue with the next queued message
        }
        return try {
            val command = if (m.groupId != null) "group.send" else "msg.send"
            // The call and the row update run under one lock so msg_refs are recorded in order.
            refMutex.withLock {
                val r = antenna.call(command, args)
                // Reply fields are stored as returned, so a missing field leaves its column null,
                // except ctr, which keeps the message's own value, and deviceState, which falls back
                // to "queued".
                db.messages().update(
                    m.copy(
                        status = MessageStatus.DEVICE_QUEUED, msgRef = r.int_("msg_ref"), refSession = session, ctr = r.int_("ctr") ?: m.ctr,
                        compressed = r.bool("compressed"),
                        bytesOnAir = r.int_("bytes_on_air"), airtimeMs = r.int_("est_airtime_ms"),
                        deviceState = r.str("state") ?: "queued",
                    ),
                )
            }
            true
        } catch (e: LinkClosedException) {
            false // link dropped mid-hand-over — leave pending
        } catch (e: LinkTimeoutException) {
            false // timed out — leave pending
        } catch (e: LinkCommandException) {
            // Only E_LOCKED and E_QUEUE_FULL keep the message pending; any other code ends it,
            // stored as failReason.
            when (e.error.code) {
                "E_LOCKED", "E_QUEUE_FULL" -> false // transient — leave pending
                else -> {
                    db.messages().update(m.copy(status = MessageStatus.FAILED, failReason = e.error.code))
                    true
                }
            }
        }
    }

    /** Hand every queued group-member sync to the antenna; stops at the first one that is not
     *  handed over. */
    private suspend fun handOverSyncs(session: String): Boolean {
        // Syncs go in queue order; the first one left pending stops the loop, so later syncs also
        // wait for the next pass.
        for (m in db.groups().queuedSyncs()) {
            if (!handOverSync(m, session)) return false
        }
        return true
    }


    // ----- groups -----

    /**
     * Sync a group member to the device and record the outcome; false when the link was busy or
     * unavailable.
     */
    private suspend fun handOverSync(m: GroupMemberEntity, session: String): Boolean {
        // Members whose group or contact isn't on the device are marked failed.
        val g = db.groups().byId(m.groupId)?.takeIf { it.deviceGroupId != 0 }
        val c = m.contactId?.let { db.contacts().byId(it) }?.takeIf { it.deviceContactId != 0 }
        if (g == null || c == null) {
            db.groups().updateMember(GroupSync.failed(m, if (g == null) "no_group" else "no_contact"))
            // Returns true because the row is now settled as failed, not left waiting on a busy or
            // unavailable link.
            return true
        }
        try {
            // Holding refMutex across the call and the update keeps each returned msg_ref and its
            // stored member row together under the lock.
            refMutex.withLock {
                val result = antenna.call(
                    "group.sync",
                    buildJsonObject {
                        put("group_id", g.deviceGroupId)
                        put("contact_id", c.deviceContactId)
                    },
                )
                val ref = result.int_("msg_ref")
                // A reply without msg_ref has nothing to track, so the member is marked failed
                // rather than pending.
                val member = if (ref != null) GroupSync.pending(m, ref, session) else GroupSync.failed(m, "failed")
                db.groups().updateMember(member)
            }
        } catch (e: LinkCommandException) {
            // A locked or full queue is the link being busy, so the member row is left untouched
            // and false is returned. Any other command error marks it failed with that error code.
            if (e.error.code == "E_LOCKED" || e.error.code == "E_QUEUE_FULL") return false
            db.groups().updateMember(GroupSync.failed(m, e.error.code))
        } catch (_: LinkClosedException) {
            return false
        } catch (_: LinkTimeoutException) {
            return false
        }
        return true
    }

    /** Build the send args for a row, or null if its group or contact isn't on the device. */
    private suspend fun argsFor(m: MessageEntity): JsonObject? {
        val g = m.groupId
        if (g != null) {
            // A row with a groupId is always sent to the group, even if it also has a contactId.
            val dg = db.groups().byId(g)?.takeIf { it.deviceGroupId != 0 } ?: return null
            return buildJsonObject {
                put("group_id", dg.deviceGroupId)
                put("type", "text")
                put("text", m.text)
            }
        }
        val c = m.contactId?.let { db.contacts().byId(it) }?.takeIf { it.deviceContactId != 0 } ?: return null
        // Geo age_s is rounded down to 10 s buckets.
        return if (m.kind == "geo") {
            buildJsonObject {
                put("to", c.deviceContactId)
                put("type", "geo")
                put("lat", m.lat)
                put("lon", m.lon)
                // Integer division truncates: 37 becomes 30 and 9 becomes 0. A null ageS is sent
                // as null.
                put("age_s", m.ageS?.let { it / 10 * 10 })
                put("ack", true)
            }
        } else {
            buildJsonObject {
                put("to", c.deviceContactId)
                put("type", "text")
                put("text", m.text)
                put("ack", true)
            }
        }
    }

    /** React to [message] with [emoji] in the background. */
    fun react(
        message: MessageEntity,
        emoji: String?,
    ) {
        scope.launch { sendReaction(message, emoji) }
    }

    /** Rename a contact locally and on the device; blank first/last names are cleared. */
    suspend fun renameContact(
        id: Long,
        displayName: String,
        firstName: String?,
        lastName: String?,
    ) {
        val c = db.contacts().byId(id) ?: return
        val name = displayName.trim()
        // The local rename is written before the device call, so it stands even when that call
        // fails.
        db.contacts().update(
            c.copy(
                displayName = name,
                firstName = firstName?.trim()?.takeIf { it.isNotEmpty() },
                lastName = lastName?.trim()?.takeIf { it.isNotEmpty() },
            ),
        )
        // A deviceContactId of 0 means the contact isn't on the device, so it is renamed only
        // locally.
        if (c.deviceContactId != 0) {
            // Best effort; failures are ignored.
            runCatching { antenna.call("contact.rename", buildJsonObject { put("contact_id", c.deviceContactId); put("name", name) }) }
        }
    }


    suspend fun deleteContact(id: Long) {
        val contact = db.contacts().byId(id) ?: return
        if (contact.deviceContactId != 0) {
            // Best-effort: still wipe locally if the antenna delete fails/offline.
            runCatching { antenna.call("contact.delete", buildJsonObject { put("contact_id", contact.deviceContactId); put("confirm", true) }) }
        }
        // Runs even when the antenna delete failed, so the local wipe always happens.
        db.messages().deleteForContact(id)
        db.contacts().delete(id)
    }

    suspend fun resetAntenna(): ResetResult {
        val result = reset()
        if (result != ResetResult.DONE) return result
        // A successful reset reports DONE only once the antenna is set up again.
        return if (antenna.awaitSetUp()) ResetResult.DONE else ResetResult.DONE_NOT_RECONNECTED
    }

    /**
     * Factory-resets the antenna. When it was connected and ready beforehand and the
     * reset succeeded, local state that pointed at that device is repaired.
     */
    private suspend fun reset(): ResetResult {
        // Read before factoryReset, because the reset changes the antenna state; a device that was
        // not ready yields null and skips the repair.
        val connected = antenna.state.value.deviceId?.takeIf { antenna.state.value.ready }
        val result = antenna.factoryReset()
        if (result == ResetResult.DONE && connected != null) afterAntennaReset(connected)
        return result
    }

    /** Repairs local state after the antenna accepted a factory reset of [device]. */
    private suspend fun afterAntennaReset(device: String) {
        // Lock order is contactMutex, then refMutex. Other code taking both must use the same
        // order.
        contactMutex.withLock {
            // The repair plan is computed under refMutex; the writes only need contactMutex.
            val effects = refMutex.withLock {
                AntennaReset.effects(
                    db.contacts().all(),
                    db.messages().openOutgoing(),
                    db.messages().localQueue(),
                    device,
                    currentSession,
                )
            }
            effects.contacts.forEach { db.contacts().update(it) }
            effects.messages.forEach { db.messages().update(it) }
            addRepairNotice(effects.contacts.size)
        }
    }

    private suspend fun addRepairNotice(n: Int) {
        if (n == 0) return
        // A missing or non-numeric value counts as 0, so stored "2" plus 3 repaired contacts gives
        // "5".
        val current = settings.get("repair_notice")?.toIntOrNull() ?: 0
        settings.put("repair_notice", (current + n).toString())
    }

    suspend fun deleteAll(): ResetResult {
        val outcome = if (!antenna.state.value.ready) ResetResult.NOT_CONNECTED else reset()
        // Local data is wiped only when the reset finished or the antenna is not connected. Any
        // other outcome leaves local contacts and settings as they were.
        if (outcome == ResetResult.DONE || outcome == ResetResult.NOT_CONNECTED) {
            db.maintenance().clearAll()
            settings.remove("repair_notice")
        }
        return outcome
    }

    suspend fun createGroup(name: String, contactIds: List<Long>): Result<Long> = runCatching {
        // Ids with no stored contact are silently dropped, so the call may go out with fewer
        // members, or none.
        val members = contactIds.mapNotNull { db.contacts().byId(it) }
        val data = antenna.call(
            "group.create",
            buildJsonObject {
                put("name", name.trim())
                putJsonArray("members") { members.forEach { add(JsonPrimitive(it.deviceContactId)) } }
            },
        )
        // A missing device id fails the result even though the remote call already ran.
        val deviceId = checkNotNull(antenna.state.value.deviceId) { "no device" }
        val local = storeGroup(deviceId, checkNotNull(data.obj("group")) { "group.create returned no group" }, true)
        // The queue flush is launched without waiting, so the result returns before the queued
        // syncs are sent.
        scope.launch { flushQueue() }
        local
    }

    /** Adds contacts to an existing group. */
    suspend fun addMembers(groupId: Long, contactIds: List<Long>): Result<Unit> = runCatching {
        val group = checkNotNull(db.groups().byId(groupId)) { "no group" }
        val contacts = contactIds.mapNotNull { db.contacts().byId(it) }
        val data = antenna.call(
            "group.add",
            buildJsonObject {
                put("group_id", group.deviceGroupId)
                putJsonArray("members") { contacts.forEach { add(JsonPrimitive(it.deviceContactId)) } }
            },
        )
        // The group keeps its stored device id rather than the antenna's current one.
        storeGroup(group.deviceId, checkNotNull(data.obj("group")) { "group.add returned no group" }, true)
        scope.launch { flushQueue() }
        Unit
    }

    /** Remove one member on the device and store the group it returns. */
    suspend fun removeMember(groupId: Long, member: Int): Result<Unit> = runCatching {
        val g = db.groups().byId(groupId) ?: error("no group")
        val r = antenna.call("group.remove", buildJsonObject {
            put("group_id", g.deviceGroupId)
            putJsonArray("members") { add(JsonPrimitive(member)) }
        })
        // The device has already removed the member at this point, so a reply without a group
        // still fails the Result.
        storeGroup(g.deviceId, r.obj("group") ?: error("group.remove returned no group"), true)
        // The flush is launched, not awaited, so the Result does not cover it.
        scope.launch { flushQueue() }
    }

    /** Requeue a member's pending sync and flush the queue. */
    fun resendKey(groupId: Long, member: Int) {
        scope.launch {
            // An unknown member is silently ignored.
            val gm = db.groups().membersOf(groupId).firstOrNull { it.member == member } ?: return@launch
            db.groups().updateMember(GroupSync.requeue(gm))
            flushQueue()
        }
    }

    suspend fun deleteGroup(groupId: Long): Result<Unit> = runCatching {
        // A missing group counts as success, so deleting twice is harmless.
        val g = db.groups().byId(groupId) ?: return@runCatching
        // A zero device id skips the device call and the group is deleted locally only.
        if (g.deviceGroupId != 0) {
            // A group the device no longer knows is still deleted locally.
            runCatching {
                antenna.call("group.delete", buildJsonObject {
                    put("group_id", g.deviceGroupId); put("confirm", true)
                })
            }.onFailure { if (!(it is LinkCommandException && it.error.code == "E_NO_SUCH_GROUP")) throw it }
        }
        db.messages().deleteForGroup(groupId)
        db.groups().deleteMembers(groupId)
        db.groups().delete(groupId)
    }

    /** Store a group snapshot as local group metadata + members and return its
     *  local id. Resolves members to local contacts and (re)queues key syncs
     *  when [queueSyncs]. */
    private suspend fun storeGroup(deviceId: String, g: JsonObject, queueSyncs: Boolean): Long {
        // A snapshot without group_id aborts with IllegalStateException.
        val groupId = g.int_("group_id") ?: error("group without group_id")
        val gid = g.str("gid") ?: ""
        // Look the group up by (device, group_id), then check that the gid still matches.
        val bySlot = db.groups().byDeviceGroup(deviceId, groupId)
        val exact = bySlot?.takeIf { it.gid == gid } // same group → re-sync
        // The slot now belongs to a different group → move the old one to slot 0
        // before the new group is inserted.
        if (bySlot != null && exact == null) db.groups().update(bySlot.copy(deviceGroupId = 0))
        val group = exact
            ?: GroupEntity(deviceId = deviceId, deviceGroupId = groupId, name = "", createdAt = now())
        val groupLocalId = if (exact != null) {
            val updated = group.copy(
                name = g.str("name") ?: exact?.name ?: "",
                gid = gid,
                epoch = g.int_("epoch") ?: 1,
                owner = g.bool("owner") ?: false,
            )
            db.groups().update(updated); updated.id
        } else {
            db.groups().insert(group.copy(
                name = g.str("name") ?: "",
                gid = gid,
                epoch = g.int_("epoch") ?: 1,
                owner = g.bool("owner") ?: false,
            ))
        }
        val myMember = g.int_("member") ?: 0
        val oldMembersByMember = db.groups().membersOf(groupLocalId).associateBy { it.member }
        val members = (g["members"] as? JsonArray).orEmpty()
            .mapNotNull { it as? JsonObject }
            .mapNotNull { m ->
                val memberNum = m.int_("member") ?: return@mapNotNull null
                // The local device's own member number is never stored as a member row.
                if (memberNum == myMember) return@mapNotNull null
                val mNodeId = m.str("node_id") ?: ""
                val contactId = m.int_("contact_id")
                // A contact slot with no local contact leaves contactId null rather than dropping
                // the member.
                val contact = if (contactId != null) db.contacts().bySlot(deviceId, contactId) else null
                // Key state carries over only when the same member number still has the same node
                // id, so a different node in that slot starts fresh.
                val previous = oldMembersByMember[memberNum]?.takeIf { it.nodeId == mNodeId }
                val row = GroupMemberEntity(
                    groupId = groupLocalId,
                    member = memberNum,
                    contactId = contact?.id,
                    nodeId = mNodeId,
                )
                when {
                    // A requested requeue wins over any carried-over state, so every member's key
                    // sync starts again.
                    queueSyncs -> GroupSync.requeue(row)
                    previous != null -> row.copy(
                        keyState = previous.keyState,
                        syncRef = previous.syncRef,
                        syncSession = previous.syncSession,
                        syncReason = previous.syncReason,
                    )
                    else -> row
                }
            }
        // This replaces the whole list, so members missing from the snapshot lose their rows and
        // sync state.
        db.groups().replaceMembers(groupLocalId, members)
        return groupLocalId
    }

    override suspend fun onReady(antenna: AntennaManager, deviceId: String) {
        currentDevice = deviceId
        // Refresh the contact mirror on every (re)connect.
        syncContacts(deviceId)
        // Pull the device's groups when it reports group state.
        syncGroups(deviceId)
        // Reconcile the outbox against the radio queue before the flush.
        reconcileOutbox(deviceId)
        flushQueue()
    }

    override suspend fun onDeviceRebooted() {
        // Without a prior onReady there is no device to reconcile against, so a reboot before the
        // first connect changes nothing.
        val s = currentDevice ?: return
        // Holding refMutex keeps both reconcile passes from interleaving with other holders of the
        // lock.
        refMutex.withLock {
            // Forget the session and reconcile open outgoing messages against
            // an empty radio queue.
            currentSession = null
            for (m in OutboxReconciler.reconcile(db.messages().openOutgoing(), s, PendingSnapshot.EMPTY, "")) {
                db.messages().update(m)
            }
            // Open group syncs are reconciled against an empty pending store
            // as well.
            for (gm in GroupSync.reconcile(db.groups().openSyncs(s), PendingSnapshot.EMPTY, "")) {
                db.groups().updateMember(gm)
            }
        }
    }

    // Group refresh from the radio's group list. A group is fetched only when
    // the stored gid or epoch doesn't match the listed entry.
    private suspend fun syncGroups(deviceId: String) {
        if (antenna.state.value.groups == null) return
        // A failed group.list call returns before the unbinding loop, so an unreachable radio
        // never unbinds stored groups.
        val listed = runCatching { antenna.call("group.list") }.getOrNull() ?: return
        // A reply without a "groups" array counts as an empty list, so every bound group of this
        // device gets unbound below.
        val entries = (listed["groups"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
        for (g in entries) {
            val deviceGroupId = int_(g, "group_id") ?: continue
            val existing = db.groups().byDeviceGroup(deviceId, deviceGroupId)
            // Both gid and epoch must match the listed entry to skip the fetch.
            if (existing != null && existing.gid == str(g, "gid") && (int_(g, "epoch") == existing.epoch)) continue
            val got = runCatching {
                antenna.call("group.get", buildJsonObject { put("group_id", deviceGroupId) })
            }.getOrNull() ?: continue
            storeGroup(deviceId, obj(got, "group") ?: continue, queueSyncs = false)
        }
        // Groups the radio no longer reports stay in DB (messages keep their
        // context), as local rows.
        val live = entries.mapNotNull { int_(it, "group_id") }.toSet()
        // A deviceGroupId of 0 marks rows already unbound, so they are not rewritten.
        for (g in db.groups().all().filter { it.deviceId == deviceId && it.deviceGroupId != 0 && it.deviceGroupId !in live }) {
            db.groups().update(g.copy(deviceGroupId = 0))
        }
    }

    private suspend fun reconcileOutbox(deviceId: String) {
        refMutex.withLock {
            // No session is published until the pending snapshot has been
            // reconciled.
            currentSession = null
            // The session is created before the call so a command error can still publish it, with
            // no records updated.
            val session = OutboxReconciler.newSession(deviceId)

            val response: JsonObject = try {
                antenna.call("msg.pending")
            } catch (e: LinkCommandException) {
                // The antenna answered with an error: publish the session anyway.
                currentSession = session
                return
            } catch (e: LinkClosedException) {
                // No link carries this; nothing safe to publish.
                return
            } catch (e: LinkTimeoutException) {
                // The call timed out; nothing safe to publish.
                return
            }

            // A snapshot that fails to parse is handled like a failed call.
            val snapshot = try {
                PendingSnapshot.parse(response)
            } catch (e: LinkCommandException) {
                currentSession = session
                return
            } catch (e: LinkClosedException) {
                return
            } catch (e: LinkTimeoutException) {
                return
            }
            // Read under the lock after the snapshot arrives, so message rows and group syncs are
            // matched against one snapshot.
            val existing = db.messages().openOutgoing()
            for (entity in OutboxReconciler.reconcile(
                open = existing,
                deviceId = deviceId,
                snapshot = snapshot,
                session = session,
            )) {
                db.messages().update(entity)
            }

            // Settle group syncs left open against the same snapshot.
            val unsettled = db.groups().openSyncs(deviceId)
            for (member in GroupSync.reconcile(unsettled, snapshot, session)) {
                db.groups().updateMember(member)
            }

            // Publishing last means an exception from any database update above leaves the session
            // null rather than half reconciled.
            currentSession = session
        }
    }

    /**
     * Pulls [deviceId]'s contact list page by page, then marks contacts that the
     * device no longer holds as unpaired. Holds contactMutex throughout, so a contact paired
     * meanwhile is neither stored twice nor marked unpaired.
     */
    private suspend fun syncContacts(deviceId: String): Unit = contactMutex.withLock {
        val present = mutableSetOf<String>() // public keys the antenna confirmed
        var pulled = 0
        while (true) {
            val page = runCatching {
                antenna.call(
                    "contact.list",
                    buildJsonObject {
                        put("offset", pulled)
                        put("limit", 10)
                    },
                )
            }.getOrNull() ?: return
            val contacts = (page["contacts"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                .orEmpty()

            for (contact in contacts) {
                // Names the user already has survive a sync. A missing contact_id or public_key
                // throws out of the whole sync, past runCatching.
                upsert(deviceId = deviceId, json = contact, keepName = true)
                str(contact, "public_key")?.let(present::add)
            }

            pulled += contacts.size
            val total = int_(page, "total") ?: 0
            // An empty page ends the loop even when total is larger. A missing total counts as 0,
            // so only one page is read.
            if (contacts.isEmpty() || pulled >= total) break
        }

        // Contacts the record held but the antenna didn't report are marked unpaired.
        val stale = db.contacts().all().filter {
            // Contacts with deviceContactId 0 are never marked unpaired here.
            it.deviceId == deviceId && it.publicKey !in present && it.deviceContactId != 0
        }
        for (c in stale) db.contacts().update(AntennaReset.unpaired(c))
        addRepairNotice(stale.size)
    }

    // -- Contact sync -------------------------------------------------------

    /**
     * Upsert one contact record from the antenna, keyed by its public key. With
     * [keepName], an existing contact keeps its display name.
     */
    suspend fun upsertFromDevice(deviceId: String, json: JsonObject, keepName: Boolean): Long =
        contactMutex.withLock { upsert(deviceId, json, keepName) }

    private suspend fun upsert(deviceId: String, json: JsonObject, keepName: Boolean): Long {
        val id = int_(json, "contact_id")!!
        val publicKey = str(json, "public_key")!!
        // The lookup is by public key alone, so a contact stored under another device is moved to
        // this one.
        val existing = db.contacts().byPublicKey(publicKey)
        val entity = (existing ?: ContactEntity(
            deviceId = deviceId,
            publicKey = publicKey,
            deviceContactId = id,
            displayName = str(json, "name") ?: "?",
            nodeId = str(json, "node_id") ?: "",
            fingerprint = str(json, "fingerprint") ?: "",
            state = "pending",
            createdAt = now(),
        )).copy(
            deviceId = deviceId,
            deviceContactId = id,
            displayName = if (keepName && existing != null) existing.displayName
                          else str(json, "name") ?: existing?.displayName ?: "?",
            fingerprint = str(json, "fingerprint") ?: existing?.fingerprint ?: "",
            state = str(json, "state") ?: existing?.state ?: "pending",
            lastRssi = dbm(json, "last_rssi") ?: existing?.lastRssi,
            lastSnr = double_(json, "last_snr") ?: existing?.lastSnr,
        )
        // A new row returns the id from insert; an existing row keeps its own id.
        return if (existing == null) db.contacts().insert(entity) else {
            db.contacts().update(entity); entity.id
        }
    }

    override suspend fun onEvent(event: Incoming.Event) {
        val data = event.data
        when (event.name) {
            "msg.received" -> onReceived(data)
            "msg.status" -> onStatus(data)
            "contact.state" -> {
                // Events without contact_id, or for an unknown slot, are dropped.
                val contact = contactForSlot(int_(data, "contact_id")) ?: return
                db.contacts().update(
                    contact.copy(state = str(data, "state") ?: contact.state, lastSeenAt = now()),
                )
            }
            "group.received" -> onGroupReceived(data)
            "group.state" -> onGroupState(data)
        }
    }

    private suspend fun contactForSlot(slot: Int?): ContactEntity? {
        // With no current device, slot lookups always give null.
        val dev = currentDevice ?: return null
        return slot?.let { db.contacts().bySlot(dev, it) }
    }

    private suspend fun onStatus(d: JsonObject) {
        val ref = int(d, "msg_ref") ?: return
        val state = str(d, "state") ?: return
        // Lookups and updates by ref run under the mutex; contact bookkeeping happens after it is released.
        val updated = refMutex.withLock {
            // A `return` inside `withLock` leaves onStatus entirely after the lock is released, so
            // no contact or outbox work follows.
            val session = currentSession ?: return
            val member = db.groups().bySyncRef(ref, session)
            // A group member matching the ref takes precedence, and the message table is not
            // checked.
            if (member != null) {
                GroupSync.applyEvent(member, state, str(d, "reason"))?.let {
                    db.groups().updateMember(it)
                    // The flush runs in its own coroutine, so this call does not wait for it while
                    // holding refMutex.
                    scope.launch { flushOnStatus() }
                }
                return
            }
            val msg = db.messages().byMsgRef(ref, session) ?: return
            val next = OutboxReconciler.applyEvent(
                msg,
                state,
                str(d, "reason"),
                DeliveryDetails.parse(d),
            ) ?: return
            db.messages().update(next)
            next
        }
        // Only an update reaching status 3 refreshes the contact's lastSeen.
        if (updated.status == MessageStatus.DELIVERED) {
            updated.contactId?.let { contactId ->
                db.contacts().byId(contactId)?.let { contact ->
                    db.contacts().update(contact.copy(lastSeenAt = now()))
                }
            }
        }
        // An updated message without a ref starts an outbox flush, launched outside the lock.
        if (updated.msgRef == null) {
            scope.launch { flushOnStatusUpdated() }
        }
    }

    private suspend fun onReceived(d: JsonObject) {
        val contact = contactForSlot(int(d, "from")) ?: return
        val rssi = dbm(d, "rssi")
        val snr = double(d, "snr")
        // The contact is refreshed before the payload is checked, so dropped or unknown message
        // types still update lastSeen; a missing rssi or snr keeps the previous value.
        db.contacts().update(
            contact.copy(
                lastRssi = rssi ?: contact.lastRssi,
                lastSnr = snr ?: contact.lastSnr,
                lastSeenAt = now(),
            ),
        )
        val base = MessageEntity(
            contactId = contact.id,
            direction = "in",
            kind = "text",
            status = MessageStatus.DELIVERED,
            ctr = int(d, "ctr"),
            sentAt = now(),
            rssi = rssi,
            snr = snr,
            hops = int(d, "hops"),
            retry = int(d, "retry"),
            compressed = bool(d, "compressed"),
        )
        // A missing type, text or coordinate drops the message without storing it; reactions go to
        // onReaction instead.
        val msg = when (str(d, "type") ?: return) {
            "geo" -> base.copy(
                kind = "geo",
                lat = double(d, "lat") ?: return,
                lon = double(d, "lon") ?: return,
                ageS = int(d, "age_s"),
            )
            "reaction" -> { onReaction(contact, d); return }
            "text" -> base.copy(text = str(d, "text") ?: return)
            else -> return
        }
        val id = db.messages().insert(msg)
        // The callback gets the row id returned by insert, not the default id in msg.
        onIncoming(msg.copy(id = id))
    }

    private suspend fun onGroupState(d: JsonObject) {
        val device = currentDevice ?: return
        val groupId = d.int_("group_id") ?: return
        // A failed or empty group.get drops the event; the stored group stays as it was.
        val gjson = runCatching {
            antenna.call("group.get", buildJsonObject { put("group_id", groupId) })
        }.getOrNull() ?: return
        val g = gjson.obj("group") ?: return
        storeGroup(device, g, queueSyncs = false)
    }

    /** Group text event: refreshes the sender's link stats and stores the message
     * for the known group (looked up in the store, no RPC round-trip). */
    private suspend fun onGroupReceived(d: JsonObject) {
        // Events arriving before a device is set are dropped.
        val device = currentDevice ?: return
        val groupId = d.int_("group_id") ?: return
        val group = db.groups().byDeviceGroup(device, groupId) ?: return
        if (d.str("type") != "text") return
        val text = d.str("text") ?: return
        val rssi = d.dbm("rssi")
        val fromSlot = d.int_("from")
        val sender = contactForSlot(fromSlot)
        if (sender != null) {
            db.contacts().update(
                sender.copy(
                    lastRssi = rssi ?: sender.lastRssi,
                    lastSnr = d.double_("snr") ?: sender.lastSnr,
                    lastSeenAt = now(),
                ),
            )
        }
        val msg = MessageEntity(
            direction = "in",
            kind = "text",
            text = text,
            status = MessageStatus.DELIVERED,
            msgRef = d.int_("ctr"),
            senderContactId = sender?.id,
            senderName = sender?.displayName ?: d.str("node_id"),
            senderNodeId = d.str("node_id"),
            groupId = group.id,
            rssi = rssi,
            snr = d.double_("snr"),
            hops = d.int_("hops"),
            retry = d.int_("retry"),
            sentAt = now(),
        )
        val id = db.messages().insert(msg)
        // The listener gets the row id returned by insert, not the unsaved id.
        onIncoming(msg.copy(id = id))
    }

    /** Applies a peer's reaction to one of our own messages. */
    private suspend fun onReaction(from: ContactEntity, d: JsonObject) {
        val target = d.obj("target") ?: return
        val ref = target.int_("ref") ?: return
        // Ref 0 marks a reach ping (see pingArgs), which carries no reaction, so it never touches
        // a stored message.
        if (target.str("author") != "me" || ref == 0) return
        val own = db.messages().ownByRef(from.id, ref) ?: return
        // A null emoji clears any earlier reaction on the message instead of leaving it in place.
        db.messages().update(own.copy(peerReaction = if (d.isNull("emoji")) null else d.str("emoji")))
    }
}
