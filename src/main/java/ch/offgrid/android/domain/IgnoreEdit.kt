package ch.offgrid.android.domain

/** Outcome of extending the ignore list. */
sealed interface IgnoreEdit {
    /**
     * Holds the whole new list, not only the added node.
     */
    data class Changed(val nodes: List<String>) : IgnoreEdit
    data class Refused(val reason: Reason) : IgnoreEdit
    enum class Reason { INVALID, OWN, DUPLICATE, FULL }
}
