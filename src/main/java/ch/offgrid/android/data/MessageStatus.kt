/*
 * Integer status codes stored in messages.status and embedded in DAO queries.
 */
package ch.offgrid.android.data

object MessageStatus {
    const val LOCAL_QUEUED = 0
    const val DEVICE_QUEUED = 1
    const val SENT = 2
    const val DELIVERED = 3
    const val FAILED = 4
    const val WAITING = 5
}
