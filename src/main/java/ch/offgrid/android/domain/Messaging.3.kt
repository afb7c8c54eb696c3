package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.LinkClosedException
import ch.offgrid.android.link.LinkCommandException
import ch.offgrid.android.link.LinkTimeoutException
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.int_
import ch.offgrid.android.link.str
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part 2 of 12 of the Messaging class. This part holds the code that hands queued
// messages and group syncs over to the antenna link and records the outcome in the database.
// Members used here but declared in other parts:
//   fun messages(contactId: Long): Flow<List<MessageEntity>>
//   private suspend fun handOverSync(m: GroupMemberEntity, session: String): Boolean
//   private suspend fun argsFor(m: MessageEntity): JsonObject?
class Messaging(internal val db: OffGridDatabase, internal val antenna: AntennaManager) : AntennaListener {

    /**
     * Shared by every handOver on this instance, so a second hand-over waits until the first call
     * and its row update finish.
     */
    private val refMutex = Mutex()

    /** Hand one message to the antenna. Returns false when it stays pending for a later retry,
     *  true when it was queued or failed for good. */
    private suspend fun handOver(m: MessageEntity, session: String): Boolean {
        val args = argsFor(m)
        if (args == null) {               // cannot reach the recipient at all — never hand over
            // Ends the message before any link traffic; failReason tells a missing group from a
            // missing contact.
            db.messages().update(m.copy(state = 4, failReason = if (m.groupId != null) "no_group" else "no_contact"))
            return true                   // terminal — continue with the next queued message
        }
        return try {
            val command = if (m.groupId != null) "group.send" else "msg.send"
            // The call and the row update run under one lock so msg_refs are recorded in order.
            refMutex.withLock {
                val r = antenna.call(command, args)
                // Reply fields are stored as returned, so a missing field leaves its column null,
                // except ctr, which keeps the message's own value, and linkState, which falls back
                // to "queued".
                db.messages().update(
                    m.copy(
                        state = 1, msgRef = r.int_("msg_ref"), session = session, ctr = r.int_("ctr") ?: m.ctr,
                        compressed = r.bool("compressed"),
                        bytesOnAir = r.int_("bytes_on_air"), estAirtimeMs = r.int_("est_airtime_ms"),
                        linkState = r.str("state") ?: "queued",
                    ),
                )
            }
            true
        } catch (e: LinkClosedException) {
            false // link dropped mid-hand-over — leave pending
        } catch (e: LinkTimeoutException) {
            false // timed out — leave pending
        } catch (e: LinkCommandException) {
            // Only E_LOCKED and E_QUEUE_FULL keep the message pending; any other code ends it,
            // stored as failReason.
            when (e.error.code) {
                "E_LOCKED", "E_QUEUE_FULL" -> false // transient — leave pending
                else -> {
                    db.messages().update(m.copy(state = 4, failReason = e.error.code))
                    true
                }
            }
        }
    }

    /** Hand every queued group-member sync to the antenna; stops at the first one that is not
     *  handed over. */
    private suspend fun handOverSyncs(session: String): Boolean {
        // Syncs go in queue order; the first one left pending stops the loop, so later syncs also
        // wait for the next pass.
        for (m in db.groups().queuedSyncs()) {
            if (!handOverSync(m, session)) return false
        }
        return true
    }

}
