package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.int_
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Messaging over the antenna link, mirrored into the local database.
 */
class Messaging : AntennaListener {
    private lateinit var db: OffGridDatabase
    private lateinit var antenna: AntennaManager
    private lateinit var scope: CoroutineScope
    private lateinit var refMutex: Mutex

    private lateinit var contacts: Flow<List<ContactEntity>>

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
        emoji: String,
    ) {
        scope.launch { reactBody(message, this@Messaging, emoji) }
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

}
