package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.GroupEntity
import ch.offgrid.android.data.GroupMemberEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class Messaging(
    internal val db: OffGridDatabase,
    private val now: () -> Long
) : AntennaListener {

    private val contacts: Flow<List<ContactEntity>>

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
        if (bySlot != null && exact == null) db.groups().update(bySlot.copy(groupId = 0))
        val group = exact
            ?: GroupEntity(deviceId = deviceId, groupId = groupId, name = "", createdAt = now())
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

}
