/*
 * Pairs a lock reason string with the time it occurred.
 */
package ch.offgrid.android.domain

data class LockEvent(val reason: String, val at: Long)
