package ch.offgrid.android.domain

import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

class Messaging(
    internal val db: OffGridDatabase,
    internal val antenna: AntennaManager,
) : AntennaListener {

    /**
     * Written only under refMutex but volatile, so readers that skip the lock still see null while
     * a reconcile runs.
     */
    @Volatile
    private var currentSession: String? = null

    /**
     * Held while the pending snapshot is read and the local message and group
     * records are brought in line with it.
     */
    private val refMutex = Mutex()


    private suspend fun reconcileOutbox(deviceId: String) {
        refMutex.withLock {
            // No session is published until the pending snapshot has been
            // reconciled.
            currentSession = null
            // The session is created before the call so a command error can still publish it, with
            // no records updated.
            val session = OutboxReconciler.newSession(deviceId)

            val response: JsonObject = try {
                antenna.call("msg.pending")
            } catch (e: LinkCommandException) {
                // The antenna answered with an error: publish the session anyway.
                currentSession = session
                return
            } catch (e: LinkClosedException) {
                // No link carries this; nothing safe to publish.
                return
            } catch (e: LinkTimeoutException) {
                // The call timed out; nothing safe to publish.
                return
            }

            // A snapshot that fails to parse is handled like a failed call.
            val snapshot = try {
                PendingSnapshot.parse(response)
            } catch (e: LinkCommandException) {
                currentSession = session
                return
            } catch (e: LinkClosedException) {
                return
            } catch (e: LinkTimeoutException) {
                return
            }
            // Read under the lock after the snapshot arrives, so message rows and group syncs are
            // matched against one snapshot.
            val existing = db.messages().openOutgoing()
            for (entity in OutboxReconciler.reconcile(
                existing = existing,
                reconciledDeviceId = deviceId,
                snapshot = snapshot,
                session = session,
            )) {
                db.messages().update(entity)
            }

            // Settle group syncs left open against the same snapshot.
            val unsettled = db.groups().openSyncs(deviceId)
            for (member in GroupSync.reconcile(unsettled, snapshot, session)) {
                db.groups().updateMember(member)
            }

            // Publishing last means an exception from any database update above leaves the session
            // null rather than half reconciled.
            currentSession = session
        }
    }

}
