/*
 * String values stored in GroupMemberEntity.keyState, which defaults to NONE.
 */
package ch.offgrid.android.data

object KeyState {
    const val NONE = "none"
    const val PENDING = "pending"
    const val QUEUED = "queued"
    const val DELIVERED = "delivered"
    const val FAILED = "failed"
}
