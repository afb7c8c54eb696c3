package ch.offgrid.android.domain

/** Outcome of a reset request. */
enum class ResetResult {
    DONE,
    DONE_NOT_RECONNECTED,
    NOT_CONNECTED,
    WRONG_PHONE,
    RATE_LIMITED,
    UNSUPPORTED,
    FAILED,
    UNKNOWN,
}
