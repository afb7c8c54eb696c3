package ch.offgrid.android.domain

import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.obj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Messaging(
    private val db: OffGridDatabase,
    private val antenna: AntennaManager,
    private val scope: CoroutineScope,
) : AntennaListener {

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
}
