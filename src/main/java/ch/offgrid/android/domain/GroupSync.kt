package ch.offgrid.android.domain

import ch.offgrid.android.data.GroupMemberEntity

/**
 * Pure per-recipient reconcile rules for group sends.
 */
object GroupSync {

    /** Back into queued, clearing ref, session and reason. */
    fun requeue(m: GroupMemberEntity): GroupMemberEntity =
        m.copy(keyState = "queued", syncRef = null, syncSession = null, syncReason = null)

    /** A direct send was queued with `ref` on `session`. */
    fun pending(m: GroupMemberEntity, ref: Int, session: String): GroupMemberEntity =
        m.copy(keyState = "pending", syncRef = ref, syncSession = session, syncReason = null)

    /** Concrete terminal failure for this member. */
    fun failed(m: GroupMemberEntity, reason: String): GroupMemberEntity =
        m.copy(keyState = "failed", syncRef = null, syncSession = null, syncReason = reason)

    /**
     * The member's send is no longer known to the relay — failed with
     * reason "lost", never pretend delivered/sent.
     */
    private fun lost(m: GroupMemberEntity): GroupMemberEntity =
        failed(m, "lost")

    /** Apply a member's `pending_event`; null = ignore (not pending/no match). */
    fun applyEvent(m: GroupMemberEntity, state: String, reason: String?): GroupMemberEntity? {
        // Only pending rows take events, so a late event never overwrites delivered or failed.
        if (m.keyState != "pending") return null
        return when (state) {
            "delivered" -> m.copy(
                keyState = "delivered", syncRef = null, syncSession = null, syncReason = null,
            )
            "failed" -> failed(m, reason ?: "failed")
            "cancelled" -> failed(m, "cancelled")
            else -> null // other states cannot prove delivery
        }
    }

    /**
     * Reconcile every member row that carries a ref against one pending
     * snapshot. Rows whose ref is neither pending nor recent are marked
     * `lost`. Returns only the rows that changed.
     */
    fun reconcile(
        open: List<GroupMemberEntity>,
        snapshot: PendingSnapshot,
        session: String,
    ): List<GroupMemberEntity> {
        // associateBy keeps the last entry when a ref repeats in the snapshot.
        val pending = snapshot.pending.associateBy { it.ref }
        val recent = snapshot.recent.associateBy { it.ref }
        val out = ArrayList<GroupMemberEntity>()
        for (row in open) {
            // Rows without a ref are skipped and never marked lost.
            val ref = row.syncRef ?: continue
            // A ref still pending with a non-terminal state, or on a row that is not pending, only
            // gets the current session.
            val next: GroupMemberEntity? = when {
                // Still pending: keep the row and stamp it with the current session.
                pending[ref] != null ->
                    applyEvent(row, pending[ref]!!.state, pending[ref]!!.reason)
                        ?: row.copy(syncSession = session)
                // A recent ref whose state proves nothing, or whose row is not pending, ends as
                // "lost".
                recent[ref] != null -> applyEvent(row, recent[ref]!!.state, recent[ref]!!.reason)
                    ?: lost(row)
                else -> lost(row)
            }
            // Unchanged rows are dropped, so the result holds only rows that need writing back.
            if (next != null && next != row) out += next
        }
        return out
    }
}
