package ch.offgrid.android.domain

/** Outcome of a reset request. */
enum class ResetResult {
    /** The antenna accepted the reset. */
    DONE,

    /** The antenna accepted the reset but was not set up again in time. */
    DONE_NOT_RECONNECTED,

    /** Not connected or not ready, or the link closed before the reset command was sent. */
    NOT_CONNECTED,

    /** No stored token was accepted: each one was refused with E_UNLOCK_FAILED, or there was none. */
    WRONG_PHONE,

    /** The antenna refused the command as rate-limited. */
    RATE_LIMITED,

    /** The antenna doesn't know the command. */
    UNSUPPORTED,

    /** Refused for another reason, or timed out before the reset command was sent. */
    FAILED,

    /** The link closed or timed out after the reset command was sent, before it was confirmed. */
    UNKNOWN,
}
