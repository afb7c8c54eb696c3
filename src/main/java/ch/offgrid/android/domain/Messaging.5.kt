package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.OffGridDatabase
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Messaging(
    private val db: OffGridDatabase,
    private val antenna: AntennaManager,
    private val settings: Settings,
) : AntennaListener {

    private val refMutex = Mutex()

    private val contactMutex = Mutex()

    /** Current session id, handed to the repair that runs after an antenna reset. */
    @Volatile
    private var currentSession: String? = null

    val contacts: Flow<List<ContactEntity>> = db.contacts().observeAll()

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
}
