package ch.offgrid.android.link.sim

/** Timing constants in ms for the simulated device. */
data class SimTiming(
    val firstTxMs: Long = 350,
    val ackWaitMs: Long = 900,
    val retryMs: Long = 2_000,
    val retries: Int = 3,
    val resendMs: Long = 60_000,
    val parkMs: Long = 1_800_000,
    val groupSyncMs: Long = 1_500,
)
