package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Send an emoji reaction to the peer.
 * On success the reaction is stored on the target message's row.
 */
internal suspend fun Messaging.sendReaction(m: MessageEntity, emoji: String?) {
    // Returns without sending if there is no contact or no ctr, which includes group messages.
    val cid = m.contactId ?: return
    val c = db.contacts().byId(cid) ?: return
    val ref = m.ctr ?: return
    // A failed call is swallowed, and the reaction is stored only on success.
    runCatching {
        antenna.call(
            "msg.send",
            buildJsonObject {
                put("to", c.deviceContactId)
                put("type", "reaction")
                putJsonObject("target") {
                    put("author", "peer")
                    // Keeps only the low 16 bits, so 70000 is sent as 4464.
                    put("ref", ref and 0xFFFF)
                }
                put("emoji", emoji)
            },
        )
    }.onSuccess { db.messages().setReaction(m.id, emoji) }
}
