package ch.offgrid.android.domain

import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.obj
import ch.offgrid.android.link.str
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Messaging(
    internal val db: OffGridDatabase,
    internal val antenna: AntennaManager,
    private val refMutex: Mutex,
) : AntennaListener {

    private var currentDevice: String? = null

    // Identifies the current radio session; cleared when the device reboots.
    @Volatile private var currentSession: String? = null

    override suspend fun onReady(antenna: AntennaManager, deviceId: String) {
        currentDevice = deviceId
        // Refresh the contact mirror on every (re)connect.
        syncContacts(deviceId)
        // Pull the device's groups when it reports group state.
        syncGroups(deviceId)
        // Reconcile the outbox against the radio queue before the flush.
        reconcileOutbox(deviceId)
        flushQueue()
    }

    override suspend fun onDeviceRebooted() {
        // Without a prior onReady there is no device to reconcile against, so a reboot before the
        // first connect changes nothing.
        val s = currentDevice ?: return
        // Holding refMutex keeps both reconcile passes from interleaving with other holders of the
        // lock.
        refMutex.withLock {
            // Forget the session and reconcile open outgoing messages against
            // an empty radio queue.
            currentSession = null
            for (m in OutboxReconciler.reconcile(db.messages().openOutgoing(), s, PendingSnapshot.EMPTY, "")) {
                db.messages().update(m)
            }
            // Open group syncs are reconciled against an empty pending store
            // as well.
            for (gm in GroupSync.reconcile(db.groups().openSyncs(s), PendingSnapshot.EMPTY, "")) {
                db.groups().updateMember(gm)
            }
        }
    }

    // Group refresh from the radio's group list. A group is fetched only when
    // the stored gid or epoch doesn't match the listed entry.
    private suspend fun syncGroups(deviceId: String) {
        if (antenna.state.value.groups == null) return
        // A failed group.list call returns before the unbinding loop, so an unreachable radio
        // never unbinds stored groups.
        val listed = runCatching { antenna.call("group.list") }.getOrNull() ?: return
        // A reply without a "groups" array counts as an empty list, so every bound group of this
        // device gets unbound below.
        val entries = (listed["groups"] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
        for (g in entries) {
            val gid = int_(g, "group_id") ?: continue
            val existing = db.groups().byDeviceGroup(deviceId, gid)
            // Both gid and epoch must match the listed entry to skip the fetch.
            if (existing != null && existing.gid == str(g, "gid") && (int_(g, "epoch") == existing.epoch)) continue
            val got = runCatching {
                antenna.call("group.get", buildJsonObject { put("group_id", gid) })
            }.getOrNull() ?: continue
            storeGroup(deviceId, obj(got, "group") ?: continue, queueSyncs = false)
        }
        // Groups the radio no longer reports stay in DB (messages keep their
        // context), as local rows.
        val live = entries.mapNotNull { int_(it, "group_id") }.toSet()
        // A deviceGroupId of 0 marks rows already unbound, so they are not rewritten.
        for (g in db.groups().all().filter { it.deviceId == deviceId && it.deviceGroupId != 0 && it.deviceGroupId !in live }) {
            db.groups().update(g.copy(deviceGroupId = 0))
        }
    }
}
