package ch.offgrid.android.link.sim

/** Epoch-millis clock handed to the simulated device. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock time, which can jump if the system clock is changed.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
