package ch.offgrid.android.link

/** A discovered device. `handle` is link-specific and opaque to callers. */
data class FoundDevice(val label: String, val handle: Any?)
