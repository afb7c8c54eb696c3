/*
 * Holds one queued outgoing message with mutable delivery state, retry count, its running job and
 * a conflated wake signal.
 */
package ch.offgrid.android.link.sim

import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

/** A message this side queued. */
internal class SimPending(
    val ref: Int,
    val to: Int,
    val type: String,
    val ctr: Int?,
    val createdAt: Long,
    val group: Int? = null,
) {
    var state: String = "queued"
    var retry: Int = 0
    var job: Job? = null
    val wake: Channel<Unit> = Channel(Channel.CONFLATED)
}
