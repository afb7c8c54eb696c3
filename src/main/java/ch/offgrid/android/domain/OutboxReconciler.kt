package ch.offgrid.android.domain

import ch.offgrid.android.data.MessageEntity
import ch.offgrid.android.data.MessageStatus
import java.util.UUID

/**
 * Reconcile the local outbox with the device's pending table
 */
object OutboxReconciler {
    /**
     * Takes the text before the first slash; a session with no slash yields the whole string.
     */
    private fun deviceOf(session: String) = session.substringBefore('/')

    /**
     * @return new session string: the device id, a slash and a random UUID
     */
    fun newSession(deviceId: String) = "$deviceId/${UUID.randomUUID()}"

    const val REASON_LOST = "lost"

    /** Local status for a device state: 1 queued, 2 in flight, 3 delivered, 4 failed, 5 waiting */
    fun statusFor(state: String): Int? = when (state) {
        "queued" -> MessageStatus.DEVICE_QUEUED
        "sent", "retrying", "relayed" -> MessageStatus.SENT
        "delivered" -> MessageStatus.DELIVERED
        "waiting" -> MessageStatus.WAITING
        "failed", "cancelled" -> MessageStatus.FAILED
        else -> null
    }

    /**
     * Pure status/state transition for delivery event,
     * `null` if stale or unchanged
     */
    fun applyEvent(
        m: MessageEntity,
        state: String,
        reason: String?,
        details: DeliveryDetails = DeliveryDetails(),
    ): MessageEntity? {
        // Example: local status 2, event "queued" gives rank 1 < 2, so the event is dropped.
        if (rank(m.status) == 0) return null // finished rows take no further events
        val st = statusFor(state) ?: return null
        // Delivered, failed, and in-flight group messages finish the row
        if (st == MessageStatus.DELIVERED || st == MessageStatus.FAILED
            || (m.groupId != null && st == MessageStatus.SENT)
        ) return details.applyTo(m.finished(st, state, reason))
        // A live event at rank below local one is stale, drop
        if (rank(st) < rank(m.status)) return null
        // A non-final advance clears any earlier reason.
        val next = details.applyTo(m.copy(status = st, failReason = null, deviceState = state))
        // Null on no change lets callers skip the write.
        return if (next != m) next else null
    }

    /** Final status, reason and state for `state`, detached from the device ref */
    private fun MessageEntity.finished(st: Int, state: String, reason: String?): MessageEntity {
        val r = if (st != 4) null
        // "cancelled" keeps its own reason; other failures fall back to "failed"
        else if (state == "cancelled") "cancelled" else reason ?: "failed"
        return copy(status = st, failReason = r, msgRef = null, refSession = null, deviceState = state)
    }

    /**
     * Reconcile set of still-open `[open]` outbox entries against [snapshot]
     */
    fun reconcile(
        open: List<MessageEntity>,
        deviceId: String,
        snapshot: PendingSnapshot,
        // Session id stamped onto rows the device still holds as pending
        session: String,
    ): List<MessageEntity> {
        // For duplicate refs, associateBy keeps the last entry.
        val pending = snapshot.pending.associateBy { it.ref }
        val recent = snapshot.recent.associateBy { it.ref }
        return open.mapNotNull { m ->
            val ref = m.msgRef ?: return@mapNotNull null
            val refSession = m.refSession
            val noSession = refSession == null
            // Rows stamped by another device's session are left alone
            if (refSession != null && deviceOf(refSession) != deviceId) return@mapNotNull null
            // Without a session, trust a pending match only on an equal counter
            val inPending = pending[ref]?.takeIf { !noSession || (it.ctr != null && it.ctr == m.ctr) }
            // Recent entries only count for rows with a session
            val inRecent = recent[ref]?.takeIf { !noSession }
            val next = when {
                // If the event changes nothing, the row is kept as is; a row that still holds a
                // ref is restamped with this session.
                inPending != null -> (applyEvent(m, inPending.state, inPending.reason,
                    DeliveryDetails(retry = inPending.retry))
                    ?: m).let { adopted -> if (adopted.msgRef != null) adopted.copy(refSession = session) else adopted }
                // A known recent state finishes the row, and pending is set only for delivered; an
                // unknown state counts as lost.
                inRecent != null -> {
                    val recentSt = statusFor(inRecent.state)
                    if (recentSt != null) m.finished(recentSt, inRecent.state, inRecent.reason)
                        .copy(
                            deliveredOffline = recentSt == MessageStatus.DELIVERED,
                        )
                    else lost(m)
                }
                // Unknown to the device
                else -> lost(m)
            }
            // Unchanged rows are dropped, so the result holds only rows to write.
            if (next != m) next else null
        }
    }

    /** Mark an in-flight entry as failed and lost */
    fun lost(m: MessageEntity) =
        m.copy(status = MessageStatus.FAILED, failReason = REASON_LOST, msgRef = null, refSession = null)

    /**
     * Waiting outranks in-flight, which outranks queued; delivered and failed rank 0, so
     * applyEvent ignores them.
     */
    private fun rank(status: Int) = when (status) {
        MessageStatus.WAITING -> 3
        MessageStatus.SENT -> 2
        MessageStatus.DEVICE_QUEUED -> 1
        else -> 0 // finished rows
    }
}
