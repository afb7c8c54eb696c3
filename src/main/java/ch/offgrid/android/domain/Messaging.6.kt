package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.obj
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

// This file is an excerpt of the Messaging class. It holds the methods that reset
// the local state, create a group and add members to a group, and it uses these
// members declared elsewhere in the class:
//   suspend fun flushQueue()
//   private suspend fun reset(): ResetResult
//   private suspend fun storeGroup(deviceId: String, g: JsonObject, queueSyncs: Boolean): Long
class Messaging(
    private val db: OffGridDatabase,
    private val antenna: AntennaManager,
    private val scope: CoroutineScope,
    private val settings: Settings,
) : AntennaListener {
    val contacts: Flow<List<ContactEntity>> = db.contacts().all()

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
}
