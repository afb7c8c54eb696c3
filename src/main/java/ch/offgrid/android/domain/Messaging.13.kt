package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.dbm
import ch.offgrid.android.link.double_
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.isNull
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

class Messaging(
    private val db: OffGridDatabase,
    private val antenna: AntennaManager,
    private val contacts: Flow<List<ContactEntity>>,
    private val onIncoming: (MessageEntity) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AntennaListener {

    private var currentDevice: String? = null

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
            status = 3,
            msgRef = d.int_("ctr"),
            peerContactId = sender?.id,
            senderName = sender?.displayName ?: d.str("node_id"),
            senderNodeId = d.str("node_id"),
            groupId = group.id,
            rssi = rssi,
            snr = d.double_("snr"),
            hops = d.int_("hops"),
            retries = d.int_("retry"),
            at = now(),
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
        db.messages().update(own.copy(reaction = if (d.isNull("emoji")) null else d.str("emoji")))
    }

    companion object {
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
}
