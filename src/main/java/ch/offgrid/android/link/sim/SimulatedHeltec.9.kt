package ch.offgrid.android.link.sim

import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.double_
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A simulated Heltec device.
 */
class SimulatedHeltec(
    private val scope: CoroutineScope,
    private val timing: SimTiming = SimTiming(),
) {
    private var flash = SimFlash()
    private var state = "unprovisioned"
    private val pending = LinkedHashMap<Int, SimPending>()
    private var groupRxCtr = 0
    private var rxPackets = 0
    private var txPackets = 0

    /** Debug toggles. */
    @Volatile var hung = false
    @Volatile var mockImage = false

    private val lock = Any()

    /** Moves the group to the next epoch with the given members. */
    private fun newEpoch(
        g: SimGroup,
        members: List<SimGroupMember>,
    ): SimGroup {
        // The epoch never goes past 255 because each change adds one.
        if (g.epoch >= 255) throw CommandError("E_BUSY", "epoch 255 reached, create a new group")
        val ng = g.copy(epoch = g.epoch + 1, members = members)
        // Pending syncs of the old epoch are cancelled.
        pending.values.filter { it.type == "group_sync" && it.group == g.groupId }
            .forEach { finish(it, "cancelled", null, true, true) }
        updateGroup(ng)
        return ng
    }

    private fun groupAdd(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = ownedGroup(a)
        val add = intList(a, "members")
        if (add.isEmpty() || add.any { c -> g.members.any { it.contactId == c } }) {
            throw CommandError("E_INVALID_ARG", "members must be new contacts", "members")
        }
        // Existing members plus the new ones plus one must not exceed 16, so 10 members leave room
        // for 5 more.
        if (g.members.size + 1 + add.size > 16) throw CommandError("E_INVALID_ARG", "a group takes 16 members", "members")
        // New indexes continue after the highest existing one, so indexes freed by removals are
        // not reused: members 0, 1 and 4 give the next one index 5.
        val first = (g.members.maxOfOrNull { it.member } ?: 0) + 1
        val ng = newEpoch(g, g.members + membersFor(add, first))
        return buildJsonObject { put("group", groupJson(ng, true)) }
    }

    private fun groupRemove(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = ownedGroup(a)
        val remove = intList(a, "members")
        // Member 0 can never be removed.
        if (remove.isEmpty() || remove.any { it == 0 || g.members.none { m -> m.member == it } }) {
            throw CommandError("E_INVALID_ARG", "members must be member indexes other than 0", "members")
        }
        val rest = g.members.filter { it.member !in remove }
        if (rest.isEmpty()) throw CommandError("E_INVALID_ARG", "at least 2 members stay", "members")
        return buildJsonObject { put("group", groupJson(newEpoch(g, rest), true)) }
    }

    private fun groupDelete(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = group(a)
        if (a.bool("confirm") != true) throw CommandError("E_CONFIRM_REQUIRED", "confirm must be true", "confirm")
        // Every pending entry of the group is cancelled, not only syncs.
        pending.values.filter { it.group == g.groupId }
            .forEach { finish(it, "cancelled", null, true, true) }
        val groups = flash.groups.filter { it.groupId != g.groupId }
        save(flash.copy(groups = groups))
        return buildJsonObject { put("deleted", true) }
    }

    private fun groupSend(a: JsonObject): JsonObject {
        requireUnlocked()
        val g = group(a)
        val type = a.str("type") ?: throw CommandError("E_INVALID_ARG", "type missing", "type")
        if (a.bool("ack") == true) throw CommandError("E_INVALID_ARG", "group messages have no receipts", "ack")
        val len = when (type) {
            "text" -> {
                val text = a.str("text") ?: throw CommandError("E_INVALID_ARG", "text missing", "text")
                val n = MessageLimits.utf8Bytes(text)
                if (n == 0) throw CommandError("E_INVALID_ARG", "text is empty", "text")
                // The limit counts UTF-8 bytes, so a two-byte character counts twice.
                if (n > 83) throw CommandError("E_TOO_LONG", "text is $n bytes", "text")
                n
            }
            "geo" -> {
                if (a.double_("lat") == null || a.double_("lon") == null) {
                    throw CommandError("E_INVALID_ARG", "lat and lon missing", "lat")
                }
                6
            }
            else -> throw CommandError("E_INVALID_ARG", "type must be text or geo", "type")
        }
        // All checks come before the counter advances, so a rejected send does not use up a
        // counter value.
        if (pending.size >= 8) throw CommandError("E_QUEUE_FULL", "pending queue is full")
        val hops = a.int_("hops") ?: flash.hopDefault
        if (hops !in 0..7) throw CommandError("E_INVALID_ARG", "hops must be 0 to 7", "hops")
        // The group shares one send counter.
        val ctr = g.txCtr + 1
        // The counter is stored before queuing and stays used even if the send is later cancelled.
        updateGroup(g.copy(txCtr = ctr))
        val p = enqueue(0, type, ctr = ctr, group = g.groupId)
        p.job = scope.launch {
            delay(timing.firstTxMs)
            // The coroutine runs after the call has returned, so it takes the lock itself before
            // touching counters and the pending queue.
            synchronized(lock) {
                txPackets++
                finish(p, "sent", null)
            }
            // A question gets an answer from the first reachable member.
            if (type == "text" && a.str("text")!!.contains('?')) {
                // The sender is looked up under the lock, but the 3-second delay runs outside it
                // so other commands are not blocked.
                val (from, peer) = synchronized(lock) {
                    g.members.firstNotNullOfOrNull { m -> m.contactId?.let(::peerFor)?.takeIf(::reachable)?.let { m to it } }
                } ?: return@launch
                delay(3000)
                synchronized(lock) { groupIncoming(g.groupId, from, peer.replies.firstOrNull() ?: "Ok") }
            }
        }
        return buildJsonObject {
            put("msg_ref", p.ref)
            put("ctr", ctr)
            put("ack_requested", false)
            put("hops", hops)
            put("state", "queued")
            // For example, 20 bytes of text give 37 bytes on air and 268 ms; a geo payload gives
            // 23 bytes and 212 ms.
            put("bytes_on_air", len + 17)
            put("est_airtime_ms", (len + 17) * 4 + 120)
        }
    }

    /** Emits a received group text if the device is unlocked and knows the group. */
    private fun groupIncoming(
        group: Int,
        from: SimGroupMember,
        text: String,
    ) {
        // Checked again because during the delay the device may have been locked or the group
        // deleted; either way the reply is dropped.
        if (state != "unlocked") return
        if (flash.groups.none { it.groupId == group }) return
        rxPackets++
        emitEvent(
            "group.received",
            buildJsonObject {
                put("type", "text")
                put("text", text)
                put("group_id", group)
                put("member", from.member)
                put("node_id", from.nodeId)
                put("from", from.contactId)
                // One receive counter is shared by all groups and advances once per emitted
                // message.
                put("ctr", ++groupRxCtr)
                put("retry", 0)
                put("hops", 0)
                put("rssi", -72.0)
                put("snr", 9.0)
            },
        )
    }
}
