package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.Incoming
import ch.offgrid.android.link.double_
import ch.offgrid.android.link.dbm
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Messaging(
    private val db: OffGridDatabase,
    private val antenna: AntennaManager,
    private val now: () -> Long = { System.currentTimeMillis() },
) : AntennaListener {

    private var currentDevice: String? = null
    private val contactMutex = Mutex()

    /**
     * Pulls [deviceId]'s contact list page by page, then marks contacts that the
     * device no longer holds as unpaired.
     */
    private suspend fun syncContacts(deviceId: String) {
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
                ) as JsonObject
            }.getOrNull() ?: return
            val contacts = (page["contacts"] as? JsonArray)
                ?.mapNotNull { it as? JsonObject }
                .orEmpty()

            for (contact in contacts) {
                // Names the user already has survive a sync. A missing contact_id or public_key
                // throws out of the whole sync, past runCatching.
                upsertFromDevice(deviceId = deviceId, json = contact, keepName = true)
                str(contact, "public_key")?.let(present::add)
            }

            pulled += contacts.size
            val total = int_(page, "total") ?: 0
            // An empty page ends the loop even when total is larger. A missing total counts as 0,
            // so only one page is read.
            if (contacts.isEmpty() || pulled >= total) break
        }

        // Contacts the record held but the antenna didn't report are marked unpaired.
        contactMutex.withLock {
            val stale = db.contacts().all().filter {
                // Contacts with deviceContactId 0 are never marked unpaired here.
                it.deviceId == deviceId && it.publicKey !in present && it.deviceContactId != 0
            }
            for (c in stale) db.contacts().update(AntennaReset.unpaired(c))
            addRepairNotice(stale.size)
        }
    }

    // -- Contact sync -------------------------------------------------------

    /**
     * Upsert one contact record from the antenna, keyed by its public key. With
     * [keepName], an existing contact keeps its display name.
     */
    suspend fun upsertFromDevice(deviceId: String, json: JsonObject, keepName: Boolean): Long {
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
            addedAt = now(),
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
                    contact.copy(state = str(data, "state") ?: contact.state, lastUpdated = now()),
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

}
