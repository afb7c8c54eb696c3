package ch.offgrid.android.link.sim

/** A recently completed message. */
internal data class SimRecent(val ref: Int, val state: String, val reason: String?)
