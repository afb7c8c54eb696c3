package ch.offgrid.android.link.sim

/**
 * Suspends until [SimPending.wake] is signalled. The channel is conflated, so several
 * signals collapse into one.
 */
internal suspend fun awaitWake(pending: SimPending) { pending.wake.receive() }
