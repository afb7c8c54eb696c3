package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.OffGridDatabase
import ch.offgrid.android.link.bool
import ch.offgrid.android.link.dbm
import ch.offgrid.android.link.double
import ch.offgrid.android.link.int
import ch.offgrid.android.link.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject

// This file shows part of the Messaging class. This part handles incoming status
// reports, which update outbox and group delivery state, and received messages,
// which update contacts and store new messages. It uses these members declared elsewhere in the class:
//   private suspend fun contactForSlot(slot: Int?): ContactEntity?
//   private suspend fun onReaction(c: ContactEntity, d: JsonObject)
class Messaging(
    internal val db: OffGridDatabase,
    private val scope: CoroutineScope,
    private val onIncoming: (MessageEntity) -> Unit,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) : AntennaListener {

    private val refMutex = Mutex()
    private val contacts: Flow<List<ContactEntity>> = db.contacts().allByName()
    // Session id of the current connection; status lookups only match refs
    // issued in this session.
    @Volatile private var currentSession: String? = null

    private suspend fun onStatus(d: JsonObject) {
        val ref = int(d, "msg_ref") ?: return
        val state = str(d, "state") ?: return
        // Lookups and updates by ref run under the mutex; contact bookkeeping happens after it is released.
        val updated = refMutex.withLock {
            // A `return` inside `withLock` leaves onStatus entirely after the lock is released, so
            // no contact or outbox work follows.
            val session = currentSession ?: return
            val member = db.groups().bySyncRef(ref, session)
            // A group member matching the ref takes precedence, and the message table is not
            // checked.
            if (member != null) {
                GroupSync.applyEvent(member, state, str(d, "reason"))?.let {
                    db.groups().updateMember(it)
                    // The flush runs in its own coroutine, so this call does not wait for it while
                    // holding refMutex.
                    scope.launch { flushGroupSync() }
                }
                return
            }
            val msg = db.messages().byMsgRef(ref, session) ?: return
            val next = OutboxReconciler.applyEvent(
                msg,
                state,
                str(d, "reason"),
                DeliveryDetails.parse(d),
            ) ?: return
            db.messages().update(next)
            next
        }
        // Only an update reaching status 3 refreshes the contact's lastSeen.
        if (updated.status == 3) {
            updated.contactId?.let { contactId ->
                db.contacts().byId(contactId)?.let { contact ->
                    db.contacts().update(contact.copy(lastSeen = now()))
                }
            }
        }
        // An updated message without a ref starts an outbox flush, launched outside the lock.
        if (updated.msgRef == null) {
            scope.launch { flushOutbox() }
        }
    }

    private suspend fun onReceived(d: JsonObject) {
        val contact = contactForSlot(int(d, "from")) ?: return
        val rssi = dbm(d, "rssi")
        val snr = double(d, "snr")
        // The contact is refreshed before the payload is checked, so dropped or unknown message
        // types still update lastSeen; a missing rssi or snr keeps the previous value.
        db.contacts().update(
            contact.copy(
                lastRssi = rssi ?: contact.lastRssi,
                lastSnr = snr ?: contact.lastSnr,
                lastSeen = now(),
            ),
        )
        val base = MessageEntity(
            contactId = contact.id,
            direction = "in",
            type = "text",
            status = 3,
            atMesh = int(d, "ctr"),
            receivedAt = now(),
            rssi = rssi,
            snr = double(d, "snr"),
            hops = int(d, "hops"),
            retry = int(d, "retry"),
            compressed = bool(d, "compressed"),
        )
        // A missing type, text or coordinate drops the message without storing it; reactions go to
        // onReaction instead.
        val msg = when (str(d, "type") ?: return) {
            "geo" -> base.copy(
                type = "geo",
                lat = double(d, "lat") ?: return,
                lon = double(d, "lon") ?: return,
                ageSeconds = int(d, "age_s"),
            )
            "reaction" -> { onReaction(contact, d); return }
            "text" -> base.copy(text = str(d, "text") ?: return)
            else -> return
        }
        val id = db.messages().insert(msg)
        // The callback gets the row id returned by insert, not the default id in msg.
        onIncoming(msg.copy(id = id))
    }
}
