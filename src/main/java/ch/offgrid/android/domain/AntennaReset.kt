package ch.offgrid.android.domain

import ch.offgrid.android.data.ContactEntity
import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus

/**
 * Pure handling of a device whose antenna identity was reset. Everything paired with the
 * old identity is voided while the rows themselves are kept.
 *
 * Pure in, pure out: no Android, no ViewModel fields. Deciding when a reset applies and
 * persisting the returned rows stay with the caller.
 */
object AntennaReset {

    /** The pairing is voided (device contact id cleared, marked "unpaired"); the contact row is kept. */
    fun unpaired(contact: ContactEntity): ContactEntity =
        contact.copy(deviceContactId = 0, state = "unpaired")

    data class Effects(
        /** Every paired contact of the device, unpaired. */
        val contacts: List<ContactEntity>,
        /** Open outgoing rows released through the reconciler, followed by the queued local
         *  messages to the unpaired contacts, failed with "no_contact". */
        val messages: List<MessageEntity>,
    )

    /**
     * [contacts] and [openOutgoing] are the caller's snapshot at reset time, scoped to
     * [deviceId]; [keepSession] is the one open session spared, null for none.
     */
    fun effects(
        contacts: List<ContactEntity>,
        openOutgoing: List<MessageEntity>,
        localQueue: List<MessageEntity>,
        deviceId: String,
        keepSession: String? = null,
    ): Effects {
        // A deviceContactId of 0 is what unpaired() writes, so contacts that are already unpaired
        // are neither rewritten nor counted.
        val affected = contacts.filter { it.deviceId == deviceId && it.deviceContactId != 0 }
        val affectedContacts = affected.map { it.id }.toSet()
        // Sparing is by session: every open row outside the kept session is reconciled.
        val openTransit = openOutgoing.filterNot { keepSession != null && it.refSession == keepSession }
        // When keepSession is null, no row is spared, not even one whose refSession is null.
        // Every other open row goes to the reconciler with an empty pending snapshot.
        val stranded = OutboxReconciler.reconcile(
            openTransit, deviceId, PendingSnapshot.EMPTY, "",
        )
        // Queued messages to a contact that just lost its pairing fail with "no_contact".
        val failedQueued = localQueue.filter {
            // Only queued rows with status 0 are failed; rows in any other status pass through
            // untouched.
            it.status == MessageStatus.LOCAL_QUEUED && it.contactId in affectedContacts
        }.map { it.copy(status = MessageStatus.FAILED, failReason = "no_contact") }
        // Reconciled rows come before the failed queue rows, the order Effects documents.
        return Effects(
            contacts = affected.map { unpaired(it) },
            messages = stranded + failedQueued,
        )
    }
}
