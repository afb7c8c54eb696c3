/*
 * Holds the state of a QR pairing attempt, from the QR string and its expiry to scan results,
 * errors and confirmation.
 */
package ch.offgrid.android.domain

data class PairingState(
    val qr: String? = null,
    val expiresAt: Long? = null,
    val codeVersion: Int = 0,
    val codeRenewed: Boolean = false,
    val error: PairingError? = null,
    val replaceCode: String? = null,
    val scannedName: String? = null,
    val scannedContactId: Long? = null,
    val pingSent: Boolean = false,
    val confirmedContactId: Long? = null,
)
