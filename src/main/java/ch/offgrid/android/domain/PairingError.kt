package ch.offgrid.android.domain

/**
 * Reasons a QR pairing attempt can fail
 */
enum class PairingError {
    /**
     * Ordinals follow declaration order and change if entries are reordered.
     */
    INVALID_QR,
    ANTENNA_NOT_READY,
    CONTACT_EXISTS,
    SELF_PAIR,
    FAILED,
    CODE_USED,
}
