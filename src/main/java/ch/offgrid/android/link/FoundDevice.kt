package ch.offgrid.android.link

/** A discovered device. `handle` is link-specific and opaque to callers. */
data class FoundDevice(val name: String, val handle: Any? = null) {
    /** The name shown to the user. */
    val label: String get() = name
}
