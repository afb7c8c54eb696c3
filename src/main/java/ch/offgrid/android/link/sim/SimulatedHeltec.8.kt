package ch.offgrid.android.link.sim

import ch.offgrid.android.crypto.OgCrypto
import ch.offgrid.android.domain.MessageLimits
import ch.offgrid.android.link.double
import ch.offgrid.android.link.int
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.util.LinkedHashMap

class SimulatedHeltec(
    private val scope: CoroutineScope,
) {

    private lateinit var flash: SimFlash
    private val pending = LinkedHashMap<Int, SimPending>()

    // --- Radio / group commands ------------------------------------------------

    private fun radioSet(a: JsonObject): JsonObject {
        // Missing keys keep the stored values, so a partial update leaves the other settings
        // unchanged.
        val freq = double(a, "freq_mhz") ?: flash.freqMhz
        if (freq !in 150.0..960.0) throw CommandError("E_INVALID_ARG", "freq_mhz out of range", "freq_mhz")
        val sf = int(a, "sf") ?: flash.sf
        if (sf !in 5..12) throw CommandError("E_INVALID_ARG", "sf out of range", "sf")
        save(flash.copy(freqMhz = freq, sf = sf, txPowerDbm = int(a, "tx_power_dbm") ?: flash.txPowerDbm))
        return buildJsonObject {
            radioJson().forEach { (k, v) -> put(k, v) }
            putJsonArray("warnings") {
                // This warning does not block the change, and the frequency is already saved.
                if (freq !in 863.0..870.0) add(JsonPrimitive("outside_eu868"))
            }
        }
    }

    private fun group(a: JsonObject): SimGroup {
        val groupId = int(a, "group_id") ?: throw CommandError("E_INVALID_ARG", "group_id missing", "group_id")
        return flash.groups.find { it.groupId == groupId }
            ?: throw CommandError("E_NO_SUCH_GROUP", "no group $groupId")
    }

    private fun ownedGroup(a: JsonObject): SimGroup {
        val group = group(a)
        // An unknown id fails in `group` first, so E_NO_SUCH_GROUP takes precedence over the owner
        // check.
        if (!group.owner) throw CommandError("E_INVALID_ARG", "only the owner changes the group", "group_id")
        return group
    }

    private fun updateGroup(g: SimGroup) {
        // Only the group with a matching id is replaced, and if none matches the list is saved
        // unchanged.
        save(flash.copy(groups = flash.groups.map { if (it.groupId == g.groupId) g else it }))
    }

    private fun groupJson(g: SimGroup, withMembers: Boolean) = buildJsonObject {
        put("group_id", g.groupId)
        put("gid", g.gid)
        put("name", g.name)
        put("epoch", g.epoch)
        put("owner", g.owner)
        put("owner_contact_id", g.ownerContactId)
        put("member", g.ownMember)
        // The own member sits outside `members`, so it is added here; three stored members give a
        // count of 4.
        put("member_count", g.members.size + 1)
        if (withMembers) {
            putJsonArray("members") {
                add(buildJsonObject {
                    put("member", g.ownMember)
                    put("node_id", nodeId())
                    put("contact_id", JsonNull)
                })
                g.members.forEach { m ->
                    add(buildJsonObject {
                        put("member", m.member)
                        put("node_id", m.nodeId)
                        put("contact_id", m.contactId)
                    })
                }
            }
        }
    }

    private fun intList(a: JsonObject, key: String): List<Int> {
        val array = a[key] as? JsonArray ?: throw CommandError("E_INVALID_ARG", "$key missing", key)
        // Quoted numbers such as "5" and non-integers map to null and are rejected below.
        val values = array.map { (it as? JsonPrimitive)?.takeIf { p -> !p.isString }?.contentOrNull?.toIntOrNull() }
        // Comparing against the raw array size rejects duplicates, e.g. [3, 3] gives 1 distinct
        // value against 2 entries.
        if (values.any { it == null } || values.distinct().size != array.size)
            throw CommandError("E_INVALID_ARG", "$key must be distinct integers", key)
        return values.filterNotNull()
    }

    private fun membersFor(contactIds: List<Int>, firstIndex: Int): List<SimGroupMember> =
        contactIds.mapIndexed { i, contactId ->
            val contact = flash.contacts.find { it.contactId == contactId }
                ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $contactId")
            SimGroupMember(firstIndex + i, contact.nodeId, contact.contactId)
        }

    /**
     * Picks the lowest free id among the eight slots and gives null once all eight are taken.
     */
    private fun freeGroupSlot(): Int? = (1..8).firstOrNull { id -> flash.groups.none { it.groupId == id } }

    private fun groupCreate(a: JsonObject): JsonObject {
        requireUnlocked()
        // A missing name becomes empty and fails the check below; the byte limit applies after
        // trimming.
        val name = str(a, "name")?.trim() ?: ""
        if (name.isEmpty() || MessageLimits.utf8Bytes(name) > 24)
            throw CommandError("E_INVALID_ARG", "name must be 1 to 24 bytes", "name")
        val ids = intList(a, "members")
        // Fifteen contacts plus the own member make at most 16 members.
        if (ids.isEmpty() || ids.size > 15)
            throw CommandError("E_INVALID_ARG", "1 to 15 members", "members")
        // Index 0 belongs to the own member (`ownMember = 0`), so contacts are numbered from 1.
        val members = membersFor(ids, firstIndex = 1)
        // The slot is checked after members resolve, so an unknown contact is reported before a
        // full store.
        val groupId = freeGroupSlot() ?: throw CommandError("E_STORAGE_FULL", "all group slots are used")
        val group = SimGroup(
            groupId = groupId,
            gid = OgCrypto.hex(OgCrypto.randomBytes(4)).uppercase(),
            name = name,
            epoch = 1,
            owner = true,
            ownMember = 0,
            members = members,
        )
        save(flash.copy(groups = flash.groups + group))
        return buildJsonObject { put("group", groupJson(group, withMembers = true)) }
    }

    private fun groupList(): JsonObject {
        requireUnlocked()
        return buildJsonObject {
            putJsonArray("groups") {
                flash.groups.sortedBy { it.groupId }.forEach { add(groupJson(it, withMembers = false)) }
            }
            put("total", flash.groups.size)
        }
    }

    private fun groupSync(a: JsonObject): JsonObject {
        requireUnlocked()
        val group = ownedGroup(a)
        val contactId = int(a, "contact_id") ?: throw CommandError("E_INVALID_ARG", "contact_id missing", "contact_id")
        val contact = flash.contacts.find { it.contactId == contactId }
            ?: throw CommandError("E_NO_SUCH_CONTACT", "no contact $contactId")
        if (group.members.none { it.contactId == contactId })
            throw CommandError("E_INVALID_ARG", "contact is not a member", "contact_id")
        // All checks run before the counter is bumped, so a rejected sync never uses up a counter
        // value.
        if (pending.size >= 8) throw CommandError("E_QUEUE_FULL", "pending queue is full")
        val hops = int(a, "hops") ?: flash.hopDefault
        if (hops !in 0..7) throw CommandError("E_INVALID_ARG", "hops must be 0 to 7", "hops")
        // The counter is stored before the job is queued, so every queued message carries a
        // counter no other message used.
        val ctr = contact.txCtr + 1
        updateContact(contact.copy(txCtr = ctr))
        val job = enqueue(contactId, "group_sync", ctr, group.groupId)
        job.job = scope.launch { deliver(job, ack = true, args = a) }
        return buildJsonObject {
            put("msg_ref", job.ref)
            put("ctr", ctr)
            put("ack_requested", true)
            put("hops", hops)
            put("state", "queued")
            put("bytes_on_air", 50)
            put("est_airtime_ms", 320)
        }
    }

}
